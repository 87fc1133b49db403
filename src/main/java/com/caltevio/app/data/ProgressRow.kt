/*
 * Holds one book's saved reading position as read and written by BooksDb.
 */
package com.caltevio.app.data

data class ProgressRow(
    val spineIndex: Int, val pageIndex: Int, val totalPages: Int,
    val elemOrdinal: Int, val percent: Double,
)
