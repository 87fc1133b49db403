/*
 * Tests how EpubArchive parses EPUB 3 and EPUB 2 books and finds entries, and what BookImporter
 * stores from a parsed book. The EPUB 3 fixture puts a nav document and an image into the spine
 * and uses a percent-encoded href in both manifest and nav. It also adds a landmarks nav whose
 * links must not enter the TOC.
 */
package com.caltevio.app

import com.caltevio.app.data.BookImporter
import com.caltevio.app.data.TocRow
import com.caltevio.app.epub.EpubArchive
import com.caltevio.app.epub.TocEntry
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class EpubArchiveTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * The nested ol gives a depth 1 entry; the last label sits inside a span, and its href is
     * percent-encoded.
     */
    private val nav = """<?xml version="1.0" encoding="utf-8"?><html xmlns="http://www.w3.org/1999/xhtml" xmlns:epub="http://www.idpf.org/2007/ops"><body>
<nav epub:type="toc"><ol><li><a href="text/c1.xhtml">第一章</a><ol><li><a href="text/c1.xhtml#s2">第一节</a></li></ol></li>
<li><a href="text/c%202.xhtml"><span>第二章</span></a></li></ol></nav>
<nav epub:type="landmarks"><ol><li><a href="text/c1.xhtml">正文</a></li></ol></nav></body></html>"""

    /**
     * Manifest rows are id, href, media type and properties; nav and cover-image mark the
     * navigation document and the cover.
     */
    private fun epub3(file: File) = Epubs.zip(file, mapOf(
        "META-INF/container.xml" to Epubs.CONTAINER,
        "OEBPS/content.opf" to Epubs.opf("三国", "罗贯中", listOf(
            listOf("nav", "nav.xhtml", "application/xhtml+xml", "scripted nav"),
            listOf("c1", "text/c1.xhtml", "application/xhtml+xml", ""),
            listOf("c2", "text/c%202.xhtml", "application/xhtml+xml", ""),
            listOf("img", "images/cover.png", "image/png", "cover-image"),
        ), listOf("nav", "c1", "img", "c2")),
        "OEBPS/nav.xhtml" to nav,
        "OEBPS/text/c1.xhtml" to Epubs.chapter("一", "<p id=\"s2\">正文</p>"),
        "OEBPS/text/c 2.xhtml" to Epubs.chapter("二", "<p>正文</p>"),
        "OEBPS/images/cover.png" to "PNGDATA",
    ))

    @Test fun epub3NavGivesSpineTocAndCover() {
        val book = EpubArchive(epub3(File(tmp.root, "a.epub"))).use { it.parseBook()!! }
        assertEquals("三国" to "罗贯中", book.title to book.author)
        // The nav and image itemrefs are left out of the spine, and c%202 is decoded to the entry
        // name c 2.
        assertEquals(listOf("OEBPS/text/c1.xhtml", "OEBPS/text/c 2.xhtml"), book.spine.map { it.path })
        // Fields are label, entry path, fragment or null, depth, and the chapter's place in the
        // spine; the landmarks nav adds nothing.
        assertEquals(listOf(
            TocEntry("第一章", "OEBPS/text/c1.xhtml", null, 0, 0),
            TocEntry("第一节", "OEBPS/text/c1.xhtml", "s2", 1, 0),
            TocEntry("第二章", "OEBPS/text/c 2.xhtml", null, 0, 1),
        ), book.toc)
        assertEquals("OEBPS/images/cover.png", book.coverPath)
        assertEquals("OEBPS/nav.xhtml", book.navPath)
    }

    @Test fun epub2NcxAndMetaCover() {
        // Nested navPoints give depth, and the part after # becomes the fragment.
        val ncx = """<?xml version="1.0"?><ncx xmlns="http://www.daisy.org/z3986/2005/ncx/" version="2005-1"><navMap>
<navPoint id="p1"><navLabel><text>卷一</text></navLabel><content src="c1.html"/>
<navPoint id="p2"><navLabel><text>第一回</text></navLabel><content src="c1.html#h1"/></navPoint></navPoint></navMap></ncx>"""
        // There is no cover-image property here: meta name=cover names manifest id pic, and
        // toc=ncx on the spine names the NCX.
        val f = Epubs.zip(File(tmp.root, "b.epub"), mapOf(
            "META-INF/container.xml" to Epubs.CONTAINER,
            "OEBPS/content.opf" to Epubs.opf("水浒", "施耐庵", listOf(
                listOf("ncx", "toc.ncx", "application/x-dtbncx+xml", ""),
                listOf("c1", "c1.html", "text/html", ""),
                listOf("pic", "p.jpg", "image/jpeg", ""),
            ), listOf("c1"), """<meta name="cover" content="pic"/>""", " toc=\"ncx\""),
            "OEBPS/toc.ncx" to ncx,
            "OEBPS/c1.html" to Epubs.chapter("一", "<h1 id=\"h1\">一</h1>"),
            "OEBPS/p.jpg" to "JPG",
        ))
        val book = EpubArchive(f).use { it.parseBook()!! }
        assertEquals(listOf(
            TocEntry("卷一", "OEBPS/c1.html", null, 0, 0),
            TocEntry("第一回", "OEBPS/c1.html", "h1", 1, 0),
        ), book.toc)
        assertEquals("OEBPS/p.jpg", book.coverPath)
    }

    @Test fun entriesAreFoundIgnoringCaseAsBytesOrStream() {
        EpubArchive(epub3(File(tmp.root, "a.epub"))).use { a ->
            assertEquals("OEBPS/content.opf", a.opfPath())
            // Lookup ignores case and normalizes the name, so a leading slash and . or .. segments
            // still find the entry; a missing entry gives null.
            val bytes = a.entryBytes("oebps/Images/COVER.png")!!
            assertArrayEquals("PNGDATA".toByteArray(), bytes)
            assertArrayEquals(bytes, a.entryStream("/OEBPS/./text/../images/cover.png")!!.readBytes())
            assertNull(a.entryBytes("OEBPS/missing.xhtml"))
        }
    }

    @Test fun importStoresSpineCountTocAndCover() {
        val app = RuntimeEnvironment.getApplication() as App
        val id = BookImporter.importFile(app, epub3(File(tmp.root, "a.epub"))).bookId
        val b = app.db.getById(id)!!
        // Only the two chapters count, not the four itemrefs.
        assertEquals(2, b.spineCount)
        // Rows are numbered 0, 1, 2 across all entries, and only the section keeps a fragment.
        assertEquals(listOf(TocRow(0, 0, "第一章", 0), TocRow(1, 0, "第一节", 1, "s2"), TocRow(2, 1, "第二章", 0)), app.db.getToc(id))
        // The cover bytes are copied to covers/cover_<id> in app storage.
        assertEquals(File(app.filesDir, "covers/cover_$id").absolutePath, b.coverPath)
        assertEquals("PNGDATA", File(b.coverPath!!).readText())
    }
}
