/*
 * Immutable value pairing an id with href, media type and nullable properties.
 */
package com.caltevio.app.epub

data class EpubItem(val id: String, val href: String, val mediaType: String, val properties: String?)
