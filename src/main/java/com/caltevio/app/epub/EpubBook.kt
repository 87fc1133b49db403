/*
 * Immutable data class holding a book's metadata, cover path, spine list and table-of-contents
 * entries.
 */
package com.caltevio.app.epub

/**
 * toc and navPaths default to empty and navPath to null, so callers may omit them.
 */
data class EpubBook(
    val title: String,
    val author: String?,
    val language: String?,
    val publisher: String?,
    val opfDir: String,
    val coverPath: String?,
    val spine: List<EpubSpineItem>,
    val toc: List<TocEntry> = emptyList(),
    val navPath: String? = null,
    val navPaths: Set<String> = emptySet()
)
