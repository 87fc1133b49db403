/*
 * Tests the HTML string helpers in ReaderFragments: marking search hits across tags and anchoring
 * one of them, cutting out the body or an element by id, picking the TOC entry for a position, and
 * reading linked stylesheets from the archive in their own charsets.
 */
package com.caltevio.app

import com.caltevio.app.epub.EpubArchive
import com.caltevio.app.reader.ReaderFragments
import com.caltevio.app.reader.ReaderFragments.TocItem
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReaderFragmentsTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test fun searchHitsAreMarkedAcrossInlineTagsAndAnchored() {
        // foobar runs across a <b> tag and is wrapped piece by piece; only the first piece of each
        // hit gets data-srch-ord, 0 then 1 in order.
        val marked = ReaderFragments.markSrchText("<p>foo<b>ba</b>r baz</p><p>foo</p>", Regex("foobar|foo"), withOrdinal = true)
        assertEquals(
            "<p><mark class=\"__srch\" data-srch-ord=\"0\">foo</mark><b><mark class=\"__srch\">ba</mark></b>" +
                "<mark class=\"__srch\">r</mark> baz</p><p><mark class=\"__srch\" data-srch-ord=\"1\">foo</mark></p>",
            marked,
        )
        // A match that runs across two paragraphs is not marked.
        assertEquals("<p>foo</p><p>bar</p>", ReaderFragments.markSrchText("<p>foo</p><p>bar</p>", Regex("foobar")))
        // Matching uses the decoded text: a&b matches a&amp;b, yet the amp inside the entity is
        // not a hit.
        assertEquals("<p><mark class=\"__srch\">a&amp;b</mark> <mark class=\"__srch\">amp</mark></p>",
            ReaderFragments.markSrchText("<p>a&amp;b amp</p>", Regex("a&b|amp")))

        // With ordinals present, 1 anchors the mark with data-srch-ord 1, and anchoring again
        // changes nothing.
        val anchored = ReaderFragments.anchorMarkAt(marked, 1)
        assertEquals(marked.replace("data-srch-ord=\"1\"", "data-srch-hit data-srch-ord=\"1\""), anchored)
        assertEquals(anchored, ReaderFragments.anchorMarkAt(anchored, 1))
        // Without ordinals, 7 picks the second mark.
        val plain = ReaderFragments.markSrchText("a b a", Regex("a"))
        assertEquals("<mark class=\"__srch\">a</mark> b <mark class=\"__srch\" data-srch-hit>a</mark>", ReaderFragments.anchorMarkAt(plain, 7))
        assertEquals("<mark class=\"__srch\" data-srch-hit>a</mark> b <mark class=\"__srch\">a</mark>", ReaderFragments.anchorFirstMark(plain))
    }

    @Test fun bodyAndFragmentsAreCutWhole() {
        assertEquals("<p>a</p>", ReaderFragments.extractBodyHtml("<html><body class=\"x\"><p>a</p><script>s()</script></body></html>"))
        assertEquals("<p>a</p>", ReaderFragments.extractBodyHtml("<p>a</p>"))
        val html = "<div id=\"a\"><div>in</div><br/>tail</div><div>next</div>"
        // The cut runs to the matching close tag, past the nested div and the void br.
        assertEquals("<div id=\"a\"><div>in</div><br/>tail</div>", ReaderFragments.extractFragHtml(html, "a"))
        // A self-closing element is cut on its own.
        assertEquals("<img id='i' src=\"x\"/>", ReaderFragments.extractFragHtml("<p><img id='i' src=\"x\"/>t</p>", "i"))
        // With no close tag, the cut runs to the end of the input.
        assertEquals("<b id=a>x<br>y", ReaderFragments.extractFragHtml("<p><b id=a>x<br>y", "a"))
        assertNull(ReaderFragments.extractFragHtml(html, "b"))
    }

    @Test fun currentTocEntry() {
        val toc = listOf(TocItem(0, 0, ""), TocItem(1, 0, "s2"), TocItem(2, 0, ""), TocItem(3, 1, ""))
        assertEquals(1, ReaderFragments.currentTocIndex(toc, 0, "s2", 2))
        assertEquals(2, ReaderFragments.currentTocIndex(toc, 0, "zz", 2))
        assertEquals(0, ReaderFragments.currentTocIndex(toc, 0, "", 3))
        // No item has 5 as its second field, and the result is -1.
        assertEquals(-1, ReaderFragments.currentTocIndex(toc, 5, "", -1))
    }

    @Test fun linkedStylesheetsAreReadFromTheArchiveInTheirCharset() {
        val f = File(tmp.root, "css.epub")
        // One stylesheet is GBK with an @charset rule and the other UTF-16LE with a BOM; both must
        // come back as the original text.
        ZipOutputStream(f.outputStream()).use { z ->
            z.putNextEntry(ZipEntry("OEBPS/css/a b.css")); z.write("@charset \"GBK\"; p{font-family:楷体}".toByteArray(charset("GBK")))
            z.putNextEntry(ZipEntry("OEBPS/text/b.css")); z.write("\uFEFFh1{}".toByteArray(Charsets.UTF_16LE))
        }
        // Only rel=stylesheet links count, in either attribute order. Hrefs are decoded and
        // resolved from the chapter's folder, and external or missing files are skipped.
        val html = """<link rel="stylesheet" href="../css/a%20b.css"/><link rel="stylesheet" href="http://x/y.css"/>
            <link rel="icon" href="b.css"/><link href='b.css' rel='stylesheet'/><link rel="stylesheet" href="none.css"/>"""
        val css = EpubArchive(f).use { ReaderFragments.linkedCssTexts(it, "OEBPS/text/c.xhtml", html) }
        assertEquals(listOf("@charset \"GBK\"; p{font-family:楷体}", "\uFEFFh1{}"), css)
    }
}
