/*
 * Drives the launcher activity as a file browser over a temporary external storage root that is
 * set before each test. The tests cover listing, navigation, closing at the top or without
 * all-files access, and importing by tap or by picker result, all through the Launch helpers.
 */
package com.caltevio.app

import android.app.Activity
import android.app.AppOpsManager
import android.net.Uri
import android.view.View
import android.widget.TextView
import com.caltevio.app.Launch.Companion.awaitToasts
import com.caltevio.app.Launch.Companion.pick
import com.caltevio.app.Launch.Companion.rows
import com.caltevio.app.Launch.Companion.start
import com.caltevio.app.Launch.Companion.tap
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class FileBrowserTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var root: File

    @Before fun storage() {
        // The root is canonical because shown paths are compared to it as strings.
        root = tmp.newFolder("storage").canonicalFile
        ShadowEnvironment.setExternalStorageDirectory(root.toPath())
        ShadowEnvironment.addExternalDir("external")
    }

    private fun Activity.path() = findViewById<TextView>(R.id.tvPath).text.toString()
    private fun Activity.up() = findViewById<View>(R.id.btnBack).performClick()
    private fun Activity.emptyShown() = findViewById<View>(R.id.tvEmpty).visibility == View.VISIBLE

    @Test fun browsesFoldersThenBooks() {
        for (d in listOf("b", "A", ".hidden")) File(root, d).mkdirs()
        for (f in listOf("z.epub", "Y.EPUB", ".h.epub", "n.txt")) File(root, f).writeText("x")
        val c = start()
        assertEquals(root.path, c.get().path())
        // Folders come before books, each sorted by name; hidden entries and non-EPUB files are
        // left out.
        assertEquals(listOf("A", "b", "Y.EPUB", "z.epub"), c.get().rows())
        assertFalse(c.get().emptyShown())

        c.get().tap("A")
        assertEquals(File(root, "A").path, c.get().path())
        assertTrue(c.get().emptyShown())
        // The shown folder survives recreation.
        c.recreate()
        assertEquals(File(root, "A").path, c.get().path())

        c.get().up()
        assertEquals(root.path, c.get().path())
        // Up also moves above the storage root, and the activity stays open.
        c.get().up()
        assertEquals(root.parent, c.get().path())
        assertFalse(c.get().isFinishing)
    }

    @Test fun upClosesAtTheTop() {
        // With the root at /, there is nothing above it, so up finishes the activity.
        ShadowEnvironment.setExternalStorageDirectory(File("/").toPath())
        val a = start().get()
        a.up()
        assertTrue(a.isFinishing)
    }

    @Test fun closesWithoutAllFilesAccess() {
        val app = RuntimeEnvironment.getApplication()
        val ops = app.getSystemService(AppOpsManager::class.java)
        // Denies MANAGE_EXTERNAL_STORAGE through app ops; the activity must close at start with
        // the no-permission toast.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.applicationInfo.uid, app.packageName, AppOpsManager.MODE_ERRORED)
        val a = start().get()
        assertTrue(a.isFinishing)
        assertEquals(app.getString(R.string.tip_no_permission), ShadowToast.getTextOfLatestToast())
    }

    @Test fun tappingABookImportsItAndCloses() {
        Epubs.simple(File(root, "a.epub"), "西游记")
        File(root, "broken.epub").writeText("not a zip")
        val a = start().get()
        // A file that is not a zip shows two toasts, the second starting with the failure text,
        // and the browser stays open.
        val failed = awaitToasts(2) { a.tap("broken.epub") }
        assertTrue(failed[1], failed[1].startsWith("导入失败"))
        assertFalse(a.isFinishing)

        // A progress toast comes first, then the success toast; the activity returns RESULT_OK and
        // finishes.
        assertEquals(listOf("正在导入…", "已导入：西游记"), awaitToasts(2) { a.tap("a.epub") })
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        assertTrue(a.isFinishing)
    }

    @Test fun pickerResultsImportOrAskForALocalFile() {
        val a = start().get()
        // A content Uri that maps to no local file only asks for a local file.
        assertEquals(listOf(a.getString(R.string.import_need_local)), awaitToasts(1) { pick(a, Uri.parse("content://nowhere/doc/1")) })
        assertFalse(a.isFinishing)

        val book = Epubs.simple(File(tmp.root, "picked.epub"), "水浒传")
        // A picked file Uri is imported and closes the browser.
        assertEquals("已导入：水浒传", awaitToasts(2) { pick(a, Uri.fromFile(book)) }.last())
        assertTrue(a.isFinishing)
    }
}
