/*
 * Fingerprints a file by its bytes alone, so copies at different paths get equal values.
 */
package com.caltevio.app.util

import java.io.File
import java.security.MessageDigest

/** 文件身份哈希：同样的字节在任何路径下得到同一个值。 */
object Hashing {
    /** 全文 SHA-256 的前 16 个十六进制字符。 */
    fun shortHash(file: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                md.update(buf, 0, n)
            }
        }
        // Keeps the first 8 digest bytes as two lowercase hex digits each, giving 16 characters.
        return md.digest().take(8).joinToString("") { "%02x".format(it) }
    }
}
