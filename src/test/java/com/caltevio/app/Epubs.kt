/*
 * Builds small EPUB fixtures. zip writes each map entry as UTF-8 text, opf assembles a package
 * document from manifest rows and spine ids, and simple puts them together into a two-chapter
 * book.
 */
package com.caltevio.app

import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** Writes small EPUB zips for the tests. */
object Epubs {
    /**
     * Names OEBPS/content.opf, so every fixture keeps its opf and chapters under OEBPS.
     */
    const val CONTAINER = """<?xml version="1.0"?><container xmlns="urn:oasis:names:tc:opendocument:xmlns:container" version="1.0">
<rootfiles><rootfile full-path="OEBPS/content.opf" media-type="application/oebps-package+xml"/></rootfiles></container>"""

    fun zip(file: File, entries: Map<String, String>): File {
        // Creates parent folders so fixtures can go into subfolders such as sub/ or Books/.
        file.parentFile?.mkdirs()
        ZipOutputStream(file.outputStream()).use { z ->
            for ((name, text) in entries) {
                z.putNextEntry(ZipEntry(name))
                z.write(text.toByteArray())
                z.closeEntry()
            }
        }
        return file
    }

    fun chapter(title: String, body: String) =
        """<?xml version="1.0" encoding="utf-8"?><html xmlns="http://www.w3.org/1999/xhtml"><head><title>$title</title></head><body>$body</body></html>"""

    /** An OPF with metadata, a manifest of [items] (id, href, media-type, properties) and a spine of [spine] ids. */
    fun opf(title: String, author: String, items: List<List<String>>, spine: List<String>, meta: String = "", spineToc: String = "") =
        """<?xml version="1.0" encoding="utf-8"?>
<package xmlns="http://www.idpf.org/2007/opf" version="3.0"><metadata xmlns:dc="http://purl.org/dc/elements/1.1/">
<dc:title>$title</dc:title><dc:creator>$author</dc:creator><dc:language>zh</dc:language><dc:publisher>测试出版社</dc:publisher>$meta</metadata>
<manifest>""" + items.joinToString("") { (id, href, type, props) ->
            """<item id="$id" href="$href" media-type="$type"""" + (if (props.isEmpty()) "" else """ properties="$props"""") + "/>"
        } + "</manifest><spine$spineToc>" + spine.joinToString("") { """<itemref idref="$it"/>""" } + "</spine></package>"

    /** A two-chapter book with the given [title] and [author]. */
    fun simple(file: File, title: String, author: String = "作者") = zip(file, mapOf(
        "mimetype" to "application/epub+zip",
        "META-INF/container.xml" to CONTAINER,
        "OEBPS/content.opf" to opf(title, author,
            listOf(listOf("c1", "c1.xhtml", "application/xhtml+xml", ""), listOf("c2", "c2.xhtml", "application/xhtml+xml", "")),
            listOf("c1", "c2")),
        "OEBPS/c1.xhtml" to chapter("一", "<p>第一章</p>"),
        "OEBPS/c2.xhtml" to chapter("二", "<p>第二章</p>"),
    ))
}
