package com.caltevio.app.data

/** 一本已登记的书籍。 */
data class BookEntity(
    val id: Long,
    val path: String,
    val size: Long,
    val mtimeMs: Long,
    val identityHash: String,
    val title: String,
    val author: String?,
    val language: String?,
    val publisher: String?,
    val coverPath: String?,
    val spineCount: Int,
    val addedAt: Long,
    val lastReadAt: Long,
    val fontId: Long? = null,
    val fontPx: Int = 0,
    val lineH: Double = 0.0,
    val fontFamily: String = "",
)
