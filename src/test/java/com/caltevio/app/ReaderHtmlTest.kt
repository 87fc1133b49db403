/*
 * Checks the pure text and CSS helpers of ReaderHtml against fixed inputs: visible-text
 * extraction, snippet and match-range building, footnote marking, page lookup from a horizontal
 * offset, and font-family collection and rewriting. Each test only calls static helpers and
 * compares exact strings or ranges, so no state is shared between tests.
 */
package com.caltevio.app

import com.caltevio.app.reader.ReaderHtml
import org.junit.Assert.assertEquals
import org.junit.Test

class ReaderHtmlTest {
    @Test fun visibleTextSnippetsAndSearchRanges() {
        // Entities are decoded (&amp;, hex &#x41; to A, decimal &#20013; to 中), script content and
        // the unknown &bogus; vanish, a space separates the p and div blocks, and the inline b
        // adds none.
        val text = ReaderHtml.extractVisibleText("<p>甲&amp;乙</p><script>var x</script><div>丙<b>丁</b>&#x41;&#20013;&bogus;</div>")
        assertEquals("甲&乙 丙丁A中", text)
        assertEquals("a  b", ReaderHtml.extractVisibleText("a  b"))
        // Range 5..6 with context 2 keeps indexes 3..8 and marks the cut on both sides. At index 0
        // with context 3 it keeps 0..3 and adds only a trailing ellipsis.
        assertEquals("\u2026345678\u2026", ReaderHtml.buildSnippet("0123456789", 5..6, 2))
        assertEquals("0123\u2026", ReaderHtml.buildSnippet("0123456789", 0..0, 3))
        // Matching ignores case and does not overlap: "Aa" gives 0..1, "aa" gives 3..4, and the
        // last "a" is left over.
        assertEquals(listOf(0..1, 3..4), ReaderHtml.plainRanges("AaBaaa", "aa"))
        assertEquals(emptyList<IntRange>(), ReaderHtml.plainRanges("abc", ""))
        // \d* also matches empty strings, which are dropped, so only "12" at 1..2 remains.
        assertEquals(listOf(1..2), ReaderHtml.regexRanges("x12y", Regex("\\d*")))
    }

    @Test fun footnotesAreMarkedButNotNoterefs() {
        // Expects data-fnhide right after the tag name on the aside and the footnote div, no
        // change to the noteref link, and no second marker on the p.
        val html = """<aside id="n1">注</aside><div class="x" epub:type="rearnote footnote">尾</div><a epub:type="noteref" href="#n1">1</a><p data-fnhide epub:type="note">已</p>"""
        assertEquals(
            """<aside data-fnhide id="n1">注</aside><div data-fnhide class="x" epub:type="rearnote footnote">尾</div><a epub:type="noteref" href="#n1">1</a><p data-fnhide epub:type="note">已</p>""",
            ReaderHtml.markChapterForReader(html, "c.xhtml"),
        )
    }

    @Test fun pageFromContentLeft() {
        assertEquals(3, ReaderHtml.pageFromContentLeft(2450.0, 800.0, 50.0))
        assertEquals(0, ReaderHtml.pageFromContentLeft(10.0, 800.0, 50.0))
        // A content width of 0 yields page 0.
        assertEquals(0, ReaderHtml.pageFromContentLeft(2450.0, 0.0, 50.0))
    }

    @Test fun bookFontsAndFontStacks() {
        val html = """<style>p{font-family:"Kai", serif}</style><span style="font-family:'Song Ti' !important">"""
        // Quotes and !important are stripped, and serif, __Custom and var(--x) are dropped. The
        // repeated Kai is listed once, in first-seen order.
        val fonts = ReaderHtml.bookFontFamilies(html, listOf("h1{font-family: __Custom, Kai, var(--x), Hei}"))
        assertEquals(listOf("Kai", "Song Ti", "Hei"), fonts)
        // The primary string passes through verbatim, and fallbacks are quoted with the apostrophe
        // escaped. A CJK face follows, chosen by the generic: serif gives Noto Serif CJK SC,
        // monospace gives Noto Sans CJK SC.
        assertEquals("'__Custom','It\\'s','Noto Serif CJK SC',serif", ReaderHtml.fontStackCss("'__Custom'", listOf("It's"), "serif"))
        assertEquals("'Noto Sans CJK SC',monospace", ReaderHtml.fontStackCss(" ", emptyList(), "monospace"))
    }

    @Test fun fontFamilyIsPrefixedOutsideFontFacesAndComments() {
        val css = "@font-face{font-family:Kai;src:url(k.ttf)} /* font-family: x; */ p{font-family:Kai,serif} " +
            "h1{font-family:inherit} h2{font-family:'__Custom',serif}"
        // Only the p rule changes. The @font-face, the comment, inherit and a stack that already
        // starts with '__Custom' stay as they are.
        assertEquals(css.replace("p{font-family:Kai", "p{font-family:'__Custom',Kai"), ReaderHtml.prependFontFamily(css))
        assertEquals("h1{font-family:inherit}", ReaderHtml.prependFontFamily("h1{font-family:inherit}"))

        // Both style blocks and inline style attributes get the given prefix, and other properties
        // such as color are untouched.
        val html = """<style>p{font-family:Kai}</style><p style="font-family:Song;color:red">t</p>"""
        assertEquals(
            """<style>p{font-family:__Custom,sans-serif,Kai}</style><p style="font-family:__Custom,sans-serif,Song;color:red">t</p>""",
            ReaderHtml.prependFontFamilyInHtml(html, "__Custom,sans-serif"),
        )
    }
}
