/*
 * Immutable contents entry whose frag is nullable, unlike TocRow's empty-string default.
 */
package com.caltevio.app.epub

data class TocEntry(
    val title: String,
    val path: String,
    val frag: String?,
    val level: Int,
    val spineIndex: Int
)
