package com.caltevio.app

import android.net.Uri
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
        assertEquals(File(tmp.root, "a.epub").canonicalPath, b.path)
    }

    @Test fun theSameBookAgainIsFoundByPathOrByContent() {
        val a = Epubs.simple(File(tmp.root, "a.epub"), "书")
        val id = BookImporter.importFile(app, a).bookId
        val again = BookImporter.importFile(app, a)
        assertEquals("该书已在书架中", again.message)
        assertEquals(id, again.bookId)

        val moved = a.copyTo(File(tmp.root, "sub/b.epub"))
        val byHash = BookImporter.importFile(app, moved)
        assertTrue(byHash.alreadyExists)
        assertEquals(id, byHash.bookId)
        assertEquals(moved.canonicalPath, app.db.getById(id)!!.path)
        assertEquals(1, app.db.getAll().size)
    }

    @Test fun aZipWithoutContainerFails() {
        val bad = Epubs.zip(File(tmp.root, "bad.epub"), mapOf("mimetype" to "application/epub+zip"))
        try {
            BookImporter.importFile(app, bad)
            fail()
        } catch (e: IllegalArgumentException) {
            assertTrue(e.message!!.startsWith("EPUB 解析失败"))
        }
        assertEquals(0, app.db.getAll().size)
    }

    @Test fun fileUrisResolveAndAreToldAsEpub() {
        val f = Epubs.simple(File(tmp.root, "c.epub"), "书")
        val uri = Uri.fromFile(f)
        assertTrue(BookImporter.isEpubUri(app, uri))
        assertEquals(f.absolutePath, BookImporter.resolveFile(app, uri).absolutePath)
        assertEquals("书", BookImporter.importUri(app, uri).title)

        val missing = Uri.fromFile(File(tmp.root, "none.txt"))
        assertFalse(BookImporter.isEpubUri(app, missing))
        try {
            BookImporter.resolveFile(app, missing)
            fail()
        } catch (e: IllegalArgumentException) {
            assertEquals(app.getString(R.string.import_need_local), e.message)
        }
    }
}
