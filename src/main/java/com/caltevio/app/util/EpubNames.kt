/*
 * Tells whether something is an EPUB by MIME type or by a .epub name suffix, ignoring case; null
 * gives false.
 */
package com.caltevio.app.util

/** 按 MIME 或文件名判断是否 EPUB（忽略大小写）。 */
object EpubNames {
    private const val EPUB_MIME = "application/epub+zip"

    fun isEpubMime(mime: String?): Boolean = mime != null && mime.equals(EPUB_MIME, ignoreCase = true)

    fun looksLikeEpub(name: String?): Boolean = name != null && name.endsWith(".epub", ignoreCase = true)
}
