/*
 * Cleans zip entry names and hrefs into comparable relative paths, and picks a charset for text
 * entries. Joined paths go through normalize, so results never start with a slash or hold dot or
 * empty segments.
 */
package com.caltevio.app.util

import java.io.ByteArrayOutputStream
import java.nio.charset.Charset

/** zip 条目路径与 href 的归一、解码、拼接，以及文本字符集探测。 */
object ZipPaths {
    private val CHARSET_DECL_RE = Regex("""(?i)(?:@charset\s*|encoding\s*=\s*)["']([A-Za-z0-9._:\-]+)["']""")

    /** `\` 当作 `/`，去掉开头的 `/`、`.` 与空段，`..` 退回上一段。 */
    fun normalize(path: String): String {
        val out = ArrayList<String>()
        for (seg in path.replace('\\', '/').split('/')) {
            // A .. at the top is dropped, so a/../../b becomes b.
            when (seg) {
                "", "." -> {}
                ".." -> if (out.isNotEmpty()) out.removeAt(out.size - 1)
                else -> out.add(seg)
            }
        }
        return out.joinToString("/")
    }

    /** 按 UTF-8 解码百分号转义；`+` 保持原样，非法转义原样保留。 */
    fun decode(href: String): String {
        if (!href.contains('%')) return href
        val bytes = ByteArrayOutputStream(href.length)
        var i = 0
        while (i < href.length) {
            val c = href[i]
            // A % without two hex digits after it is copied as is.
            if (c == '%' && i + 2 < href.length && hex(href[i + 1]) >= 0 && hex(href[i + 2]) >= 0) {
                bytes.write(hex(href[i + 1]) * 16 + hex(href[i + 2]))
                i += 3
            } else {
                val cp = href.codePointAt(i)
                // Other characters are written as UTF-8 so they join the decoded bytes; %20
                // becomes a space.
                bytes.write(String(Character.toChars(cp)).toByteArray(Charsets.UTF_8))
                i += Character.charCount(cp)
            }
        }
        return bytes.toString(Charsets.UTF_8.name())
    }

    private fun hex(c: Char): Int = if (c < '\u0080') Character.digit(c, 16) else -1

    /** 把相对 href 拼到目录 dir 下并归一（dir 为空时只归一 href）。 */
    fun join(dir: String, rel: String): String =
        normalize(if (dir.isEmpty()) rel else "$dir/$rel")

    /** CSS / XML / HTML 文本的字符集：BOM，其次开头的 `@charset` 或 `encoding=` 声明，否则 UTF-8。 */
    fun detectCharset(bytes: ByteArray): Charset {
        fun at(i: Int) = if (i < bytes.size) bytes[i].toInt() and 0xFF else -1
        if (at(0) == 0xEF && at(1) == 0xBB && at(2) == 0xBF) return Charsets.UTF_8
        if (at(0) == 0xFF && at(1) == 0xFE) return Charsets.UTF_16LE
        if (at(0) == 0xFE && at(1) == 0xFF) return Charsets.UTF_16BE
        // Only the first 1024 bytes are searched, read as ISO-8859-1 so each byte is one char.
        val head = String(bytes, 0, minOf(bytes.size, 1024), Charsets.ISO_8859_1)
        val name = CHARSET_DECL_RE.find(head)?.groupValues?.get(1) ?: return Charsets.UTF_8
        return runCatching { Charset.forName(name) }.getOrDefault(Charsets.UTF_8)
    }
}
