/*
 * Immutable value linking an idref to both an href and a path.
 */
package com.caltevio.app.epub

data class EpubSpineItem(val idref: String, val href: String, val path: String)
