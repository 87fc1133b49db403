/*
 * Immutable row pairing a title and level with spine index, ord and frag.
 */
package com.caltevio.app.data

/**
 * frag defaults to an empty string rather than null.
 */
data class TocRow(
    val ord: Int,
    val spineIndex: Int,
    val title: String,
    val level: Int,
    val frag: String = ""
)
