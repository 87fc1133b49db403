/*
 * Tests BookImporter against the app database. An import stores metadata and the canonical path,
 * and a repeat import finds the existing row by path or by content hash. A zip without
 * container.xml fails and stores nothing. File Uris, external-storage documents, raw: documents
 * and a provider's _data column all resolve to local files.
 */
package com.caltevio.app

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import com.caltevio.app.data.BookImporter
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BookImporterTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app get() = RuntimeEnvironment.getApplication() as App

    @Test fun importRegistersTheBookWithItsMetadata() {
        val r = BookImporter.importFile(app, Epubs.simple(File(tmp.root, "a.epub"), "红楼梦", "曹雪芹"))
        assertEquals("已导入：红楼梦", r.message)
        assertFalse(r.alreadyExists)
        val b = app.db.getById(r.bookId)!!
        assertEquals("红楼梦" to "曹雪芹", b.title to b.author)
        // The stored path is the canonical one.
        assertEquals(File(tmp.root, "a.epub").canonicalPath, b.path)
    }

    @Test fun theSameBookAgainIsFoundByPathOrByContent() {
        val a = Epubs.simple(File(tmp.root, "a.epub"), "书")
        val id = BookImporter.importFile(app, a).bookId
        // The same file again is found by path and keeps the old id.
        val again = BookImporter.importFile(app, a)
        assertEquals("该书已在书架中", again.message)
        assertEquals(id, again.bookId)

        // A copy elsewhere has a new path but the same bytes, so it matches by identity hash. The
        // row's path moves to the copy and no second row appears.
        val moved = a.copyTo(File(tmp.root, "sub/b.epub"))
        val byHash = BookImporter.importFile(app, moved)
        assertTrue(byHash.alreadyExists)
        assertEquals(id, byHash.bookId)
        assertEquals(moved.canonicalPath, app.db.getById(id)!!.path)
        assertEquals(1, app.db.getAll().size)
    }

    @Test fun aZipWithoutContainerFails() {
        // Has a mimetype entry but no META-INF/container.xml.
        val bad = Epubs.zip(File(tmp.root, "bad.epub"), mapOf("mimetype" to "application/epub+zip"))
        try {
            BookImporter.importFile(app, bad)
            fail()
        } catch (e: IllegalArgumentException) {
            assertTrue(e.message!!.startsWith("EPUB 解析失败"))
        }
        // A failed import leaves no row.
        assertEquals(0, app.db.getAll().size)
    }

    @Test fun fileUrisResolveAndAreToldAsEpub() {
        val f = Epubs.simple(File(tmp.root, "c.epub"), "书")
        val uri = Uri.fromFile(f)
        assertTrue(BookImporter.isEpubUri(app, uri))
        assertEquals(f.absolutePath, BookImporter.resolveFile(app, uri).absolutePath)
        assertEquals("书", BookImporter.importUri(app, uri).title)

        // A .txt Uri is not told as EPUB, and a file that does not exist fails to resolve with the
        // import_need_local text.
        val missing = Uri.fromFile(File(tmp.root, "none.txt"))
        assertFalse(BookImporter.isEpubUri(app, missing))
        try {
            BookImporter.resolveFile(app, missing)
            fail()
        } catch (e: IllegalArgumentException) {
            assertEquals(app.getString(R.string.import_need_local), e.message)
        }
    }

    @Test fun pickerDocumentsAndProviderRowsResolveToLocalFiles() {
        val ext = Epubs.simple(File(Environment.getExternalStorageDirectory(), "Books/e.epub"), "外")
        // The encoded id primary:Books/e.epub maps under the external storage root.
        val doc = Uri.parse("content://com.android.externalstorage.documents/document/primary%3ABooks%2Fe.epub")
        assertEquals(ext.absolutePath, BookImporter.resolveFile(app, doc).absolutePath)
        // A .bin name shows that raw: ids resolve without looking at the extension.
        val raw = Epubs.simple(File(tmp.root, "r.bin"), "原")
        val rawDoc = Uri.parse("content://com.android.providers.downloads.documents/document/" + Uri.encode("raw:" + raw.absolutePath))
        assertEquals(raw.absolutePath, BookImporter.resolveFile(app, rawDoc).absolutePath)

        // DataProvider returns this path in one _data row and reports the EPUB MIME type, so a Uri
        // with no .epub name is told by its type.
        DataProvider.path = Epubs.simple(File(tmp.root, "p.bin"), "行").absolutePath
        Robolectric.buildContentProvider(DataProvider::class.java).create("rows")
        val row = Uri.parse("content://rows/1")
        assertTrue(BookImporter.isEpubUri(app, row))
        assertEquals("行", BookImporter.importUri(app, row).title)
    }

    class DataProvider : ContentProvider() {
        companion object { var path = "" }
        override fun onCreate() = true
        override fun getType(uri: Uri) = "application/epub+zip"
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(arrayOf("_data")).apply { addRow(arrayOf(path)) }
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }
}
