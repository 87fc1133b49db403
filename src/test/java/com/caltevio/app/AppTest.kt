/*
 * Robolectric tests of how the app starts up with its variants table. Starting copies the bundled
 * variants.json to onlyread/ on external storage, loads it and records schema 3 in reader_prefs. A
 * broken or empty external table falls back to the bundled one with lastError set, while a valid
 * one is kept and loaded.
 */
package com.caltevio.app

import android.content.Context
import android.os.Environment
import com.caltevio.app.reader.Variants
import com.caltevio.app.reader.VariantsStore
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val app get() = RuntimeEnvironment.getApplication() as App
    private val bundled get() = app.assets.open("variants.json").bufferedReader().readText()
    private val external get() = File(Environment.getExternalStorageDirectory(), "onlyread/variants.json")

    @Test fun startWritesAndLoadsTheBundledTable() {
        assertEquals(bundled, external.readText())
        assertEquals(Variants.parse(bundled), VariantsStore.current())
        assertNull(VariantsStore.lastError)
        assertEquals(3, app.getSharedPreferences("reader_prefs", Context.MODE_PRIVATE).getInt("schema", 0))
    }

    @Test fun anUnusableExternalTableFallsBackToTheBundledOne() {
        // One case is cut-off JSON and the other an empty object; both must count as unusable.
        for (text in listOf("{\"台\": [\"台\"", "{}")) {
            external.writeText(text)
            VariantsStore.loadOnStartup(app)
            assertNotNull(text, VariantsStore.lastError)
            assertEquals(Variants.parse(bundled), VariantsStore.current())
        }
    }

    @Test fun anExistingExternalTableIsKeptAndLoaded() {
        external.writeText("{\"甲\": [\"甲\", \"乙\"]}")
        // ensureExternal must not overwrite a table that is already there.
        VariantsStore.ensureExternal(app)
        VariantsStore.loadOnStartup(app)
        assertEquals(mapOf("甲" to listOf("甲", "乙")), VariantsStore.current())
        assertNull(VariantsStore.lastError)
    }
}
