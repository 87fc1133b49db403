/*
 * Parses a JSON object of string-to-string-array entries into a map, then uses that map to rewrite
 * a search query as a regex in which each mapped code point becomes a character class of its
 * variants. parse drives the private Json cursor over exactly one object. expandQuery walks the
 * query once, tracking whether it is inside a user-written [...] so that variants merge into that
 * class instead of nesting.
 */
package com.caltevio.app.reader

/**
 * 异体字表：解析 variants.json，并把查询词展开成包含异体字的正则字符类。
 *
 * 实现：自己写一个最小 JSON 解析器 + 查询展开。
 */
object Variants {

    /**
     * 正则元字符。在字符类外遇到时原样输出，不做展开。
     */
    private const val META_CHARS = "\\.[]{}()*+?^$|"

    /**
     * 把 variants.json 全文解析成 { "字": ["异体们", ...], ... }。
     * 格式错误时抛 IllegalArgumentException。
     */
    fun parse(json: String): Map<String, List<String>> {
        val p = Json(json)
        val result = p.readObject()
        // Trailing whitespace is skipped, so "{}\n" parses while "{} x" fails.
        if (!p.atEnd()) throw IllegalArgumentException("JSON 末尾存在多余内容")
        return result
    }

    /**
     * 把查询词里的每个字，扩展成对应变体的字符类：
     *   有变体的字  ⇒  "[变体们]"
     *   未收录 / 元字  ⇒  原样输出
     *   已在字符类内  ⇒  变体直接并入该类（不嵌套）
     * 返回新的正则用字串。空查询 / 空变体表  ⇒  原样返回。
     */
    fun expandQuery(query: String, variants: Map<String, List<String>>): String {
        if (query.isEmpty() || variants.isEmpty()) return query
        val sb = StringBuilder()
        var inClass = false      // 跟踪是否在 [...] 内
        var i = 0
        while (i < query.length) {
            val ch = query[i]
            // 已转义序列：整体原样，不展开也不当元字处置
            if (ch == '\\' && i + 1 < query.length) {
                sb.append('\\').appendCodePoint(query.codePointAt(i + 1))
                // Skips the backslash plus the escaped code point: two chars for a BMP character,
                // three for a supplementary one.
                i += 2 + Character.charCount(query.codePointAt(i + 1)) - 1
                continue
            }
            // 进入 / 离开字符类
            if (ch == '[' && !inClass) { inClass = true; sb.append(ch); i++; continue }
            // A ']' outside a class falls through to the metacharacter check and is copied
            // unchanged.
            if (ch == ']' && inClass) { inClass = false; sb.append(ch); i++; continue }
            // 在类外：元字原样输出
            if (!inClass && ch in META_CHARS) { sb.append(ch); i++; continue }
            // 取一个码点（支持补充平面汉字）
            val cp = query.codePointAt(i)
            val unit = String(Character.toChars(cp))
            val advance = Character.charCount(cp)
            val vs = variants[unit]
            if (vs.isNullOrEmpty()) {
                // 无变体：原样输出；用户字符类内的 ^ 与 - 保留否定与范围的原意
                if (inClass && (ch == '\\' || ch == ']')) sb.append('\\')
                sb.append(unit)
            } else {
                // 成员全部嵌进同一对 [] 内；成员自身的字符类元字需转义
                val members = StringBuilder()
                // Variant strings are joined in table order: with {"说": ["说","說"]}, "说话" gives
                // "[说說]话" and "[说x]" gives "[说說x]".
                for (v in vs) {
                    for (c in v) {
                        // '^' and '-' are escaped so that a variant stays literal rather than
                        // negating the class or forming a range.
                        when (c) {
                            '\\', ']', '^', '-' -> members.append('\\')
                            else -> {}
                        }
                        members.append(c)
                    }
                }
                if (inClass) {
                    // 已在字符类内：把成员直接并入
                    sb.append(members)
                } else {
                    sb.append('[').append(members).append(']')
                }
            }
            i += advance
        }
        return sb.toString()
    }

    // ───────── 最小 JSON 解析器（仅支持“字串 -> 字串列表”形式） ─────────
    private class Json(private val s: String) {
        private var i = 0

        private fun ws() { while (i < s.length && s[i].isWhitespace()) i++ }
        /**
         * Returns null at end of input, which never equals an expected character.
         */
        private fun peek(): Char? { ws(); return s.getOrNull(i) }
        fun atEnd(): Boolean { ws(); return i >= s.length }

        private fun expect(c: Char) {
            val got = peek()
            if (got != c) throw IllegalArgumentException("位置 $i：期望 '$c'")
            i++
        }

        /**
         * Whitespace inside quotes is kept; only the lookahead before the opening quote skips it.
         */
        private fun string(): String {
            expect('"')
            val sb = StringBuilder()
            while (true) {
                if (i >= s.length) throw IllegalArgumentException("字符串未闭合")
                val c = s[i++]
                if (c == '"') break
                if (c == '\\') {
                    if (i >= s.length) throw IllegalArgumentException("位置 $i：转义未闭合")
                    when (val e = s[i++]) {
                        '"' -> sb.append('"')
                        '\\' -> sb.append('\\')
                        '/' -> sb.append('/')
                        'b' -> sb.append('\b')
                        'f' -> sb.append('\u000C')
                        'n' -> sb.append('\n')
                        'r' -> sb.append('\r')
                        't' -> sb.append('\t')
                        'u' -> {
                            if (i + 4 > s.length) throw IllegalArgumentException("位置 $i：\\u 转义不完整")
                            val hex = s.substring(i, i + 4); i += 4
                            sb.append(hex.toInt(16).toChar())
                        }
                        else -> throw IllegalArgumentException("位置 $i：非法转义 \\$e")
                    }
                } else {
                    sb.append(c)
                }
            }
            return sb.toString()
        }

        /**
         * Values must be arrays of strings; any other value type fails at string()'s expect('"').
         */
        fun readObject(): Map<String, List<String>> {
            expect('{')
            val map = LinkedHashMap<String, List<String>>()
            if (peek() == '}') { i++; return map }
            while (true) {
                val key = string()
                expect(':')
                expect('[')
                val list = ArrayList<String>()
                // An empty array stores an empty list, which expandQuery treats like a missing
                // key.
                if (peek() == ']') { i++ }
                else {
                    while (true) {
                        list.add(string())
                        when (peek()) {
                            ',' -> { i++ }
                            ']' -> break
                            else -> throw IllegalArgumentException("位置 $i：数组内期望 ',' 或 ']'")
                        }
                    }
                    // The inner loop breaks on a peeked ']' without consuming it; this consumes
                    // it.
                    expect(']')
                }
                // A repeated key replaces the earlier list but keeps the position where it was
                // first inserted.
                map[key] = list
                // A trailing comma before '}' fails because string() then expects a quote.
                when (peek()) {
                    ',' -> { i++ }
                    '}' -> { i++; break }
                    else -> throw IllegalArgumentException("位置 $i：对象内期望 ',' 或 '}'")
                }
            }
            return map
        }
    }
}
