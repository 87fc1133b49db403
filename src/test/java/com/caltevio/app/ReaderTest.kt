/*
 * Runs reader preference, variant-character and WebView tests under Robolectric. They share the
 * app's "reader_prefs" SharedPreferences, which each preference test clears first. Preference
 * tests write values or call migrateIfNeeded, then read them back through ReaderPrefs or raw keys.
 * Variant tests parse JSON tables, expand queries into regex character classes, and search text
 * from ReaderHtml. A last test checks that NoMenuWebView's action modes never reach the caller's
 * callback.
 */
package com.caltevio.app

import android.content.Context
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import com.caltevio.app.reader.NoMenuWebView
import com.caltevio.app.reader.ReaderHtml
import com.caltevio.app.reader.ReaderPrefs
import com.caltevio.app.reader.Variants
import com.caltevio.app.reader.VariantsStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ReaderTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Read on each use, so the preferences always come from the current Robolectric application.
     */
    private val prefs get() = app.getSharedPreferences("reader_prefs", Context.MODE_PRIVATE)

    @Test fun eachPreferenceReadsItsDefaultThenWhatWasSet() {
        prefs.edit().clear().commit()
        val p = ReaderPrefs
        fun all() = listOf(p.theme(app), p.marginL(app), p.marginR(app), p.marginT(app), p.marginB(app), p.fontSize(app),
            p.variantsOn(app), p.lineHeight(app), p.fontFamily(app), p.fnFont(app), p.fontPath(app))
        // Defaults on empty prefs: paper theme, margins 10/10/30/30, font 22, variants on, line
        // height 1.5, no font family, footnote font 20, no font path.
        assertEquals(listOf(ReaderPrefs.THEME_PAPER, 10, 10, 30, 30, 22, true, 1.5, "", 20, ""), all())
        p.setTheme(app, ReaderPrefs.THEME_NIGHT); p.setMargins(app, 1, 2, 3, 4); p.setFontSize(app, 30)
        p.setVariantsOn(app, false); p.setLineHeight(app, 1.75); p.setFontFamily(app, "Kai"); p.setFnFont(app, 16)
        p.setFontPath(app, "/f.ttf")
        assertEquals(listOf(ReaderPrefs.THEME_NIGHT, 1, 2, 3, 4, 30, false, 1.75, "Kai", 16, "/f.ttf"), all())
    }

    @Test fun prefsMigrateOnceToSchema3() {
        prefs.edit().clear().commit()
        // On empty prefs, migration writes schema 3 and the defaults font_px 22, margin_t 30 and
        // fn_font 20.
        ReaderPrefs.migrateIfNeeded(app)
        assertEquals(listOf(3, 22, 30, 20), listOf("schema", "font_px", "margin_t", "fn_font").map { prefs.getInt(it, -1) })
        assertEquals(1.5, ReaderPrefs.lineHeight(app), 0.0)

        // With no schema key, an existing font_px of 28 is kept and only the missing margin_t is
        // filled with 30.
        prefs.edit().clear().putInt("font_px", 28).commit()
        ReaderPrefs.migrateIfNeeded(app)
        assertEquals(28 to 30, prefs.getInt("font_px", -1) to prefs.getInt("margin_t", -1))

        // From schema 2, font_px 20 becomes 22 and margin_t is not written, so it reads -1.
        prefs.edit().clear().putInt("schema", 2).putInt("font_px", 20).commit()
        ReaderPrefs.migrateIfNeeded(app)
        assertEquals(22 to -1, prefs.getInt("font_px", -1) to prefs.getInt("margin_t", -1))

        // Once schema 3 is stored, a second call leaves the font_px 20 written here alone, so
        // migration runs once.
        prefs.edit().putInt("font_px", 20).commit()
        ReaderPrefs.migrateIfNeeded(app)
        assertEquals(20, ReaderPrefs.fontSize(app))
    }

    @Test fun aVariantQueryFindsEitherFormInAChapter() {
        val table = Variants.parse(app.assets.open("variants.json").bufferedReader().readText())
        // The store's current table equals the one parsed from the bundled variants.json asset.
        assertEquals(table, VariantsStore.current())
        val query = Variants.expandQuery("台湾", VariantsStore.current())
        assertEquals("[台臺]湾", query)
        val text = ReaderHtml.extractVisibleText("<p>臺湾与<b>台湾</b></p>")
        // The extracted text is "臺湾与台湾", so [台臺]湾 matches both forms at 0..1 and 3..4.
        assertEquals(listOf(0..1, 3..4), ReaderHtml.regexRanges(text, Regex(query)))
    }

    @Test fun variantParsingAndExpansionRules() {
        assertEquals(mapOf("台" to listOf("\"", "]")), Variants.parse(""" { "\u53f0" : [ "\"", "]" ] } """))
        assertEquals(emptyMap<String, List<String>>(), Variants.parse("{}"))
        // Trailing text, a non-string element, an unclosed object and a non-array value each throw
        // IllegalArgumentException.
        for (bad in listOf("""{"a":["b"]} x""", """{"a":[1]}""", """{"a":["b"]""", """{"a":"b"}""")) {
            assertThrows(bad, IllegalArgumentException::class.java) { Variants.parse(bad) }
        }
        val t = mapOf("台" to listOf("台", "臺"), "a" to listOf("a", "]", "^"))
        // Inside an existing class the variants are added inline, keeping the ^ negation and the
        // b-d range.
        assertEquals("[台臺x]", Variants.expandQuery("[台x]", t))
        assertEquals("[^台臺b-d]", Variants.expandQuery("[^台b-d]", t))
        // A character after a backslash is not expanded, and .* and \. stay literal regex.
        assertEquals("\\台[台臺].*\\.", Variants.expandQuery("\\台台.*\\.", t))
        // Variants that are special inside a class, ] and ^, are escaped with a backslash.
        assertEquals("[a\\]\\^]", Variants.expandQuery("a", t))
        assertEquals("台", Variants.expandQuery("台", emptyMap()))
    }

    @Test fun noMenuWebViewNeverCallsTheCallback() {
        var called = false
        val cb = object : ActionMode.Callback {
            override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean { called = true; return true }
            override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean { called = true; return true }
            override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean { called = true; return true }
            override fun onDestroyActionMode(mode: ActionMode) { called = true }
        }
        val view = NoMenuWebView(app)
        // Both overloads return a mode, and invalidate and finish on it still never call back.
        for (mode in listOf(view.startActionMode(cb), view.startActionMode(cb, ActionMode.TYPE_FLOATING))) {
            assertNotNull(mode)
            mode.invalidate()
            mode.finish()
        }
        assertFalse(called)
    }
}
