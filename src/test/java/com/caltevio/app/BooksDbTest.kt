/*
 * Tests BooksDb directly: shelf order and lookups, per-book progress, TOC and typography, removal
 * of duplicate rows, and the upgrade of a version 1 database to version 4. Rows are added through
 * add, and count reads child rows straight from SQL.
 */
package com.caltevio.app

import android.database.sqlite.SQLiteDatabase
import com.caltevio.app.data.BookEntity
import com.caltevio.app.data.BooksDb
import com.caltevio.app.data.ProgressRow
import com.caltevio.app.data.TocRow
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BooksDbTest {
    private val app get() = RuntimeEnvironment.getApplication() as App
    private val db get() = app.db

    /**
     * The hash defaults to the path, so rows get distinct hashes unless one is given.
     */
    private fun add(path: String, hash: String = path, added: Long = 1) =
        db.insert(BookEntity(0, path, 10, 20, hash, "书$path", null, null, null, null, 3, added, 0))

    private fun count(table: String, id: Long) =
        db.readableDatabase.rawQuery("SELECT COUNT(*) FROM $table WHERE book_id=?", arrayOf(id.toString())).use { it.moveToFirst(); it.getInt(0) }

    @Test fun shelfIsOrderedByLastReadElseAddedAndFoundByKeys() {
        val a = add("/a", added = 100)
        val b = add("/b", hash = "h", added = 200)
        val c = add("/c", hash = "h", added = 50)
        // Nothing has been read yet, so rows sort by added time, newest first: b 200, a 100, c 50.
        // Touching c at 300 then puts it first.
        assertEquals(listOf(b, a, c), db.getAll().map { it.id })
        db.touch(c, 300)
        assertEquals(listOf(c, b, a), db.getAll().map { it.id })
        assertEquals(300L, db.getById(c)!!.lastReadAt)
        assertEquals(b, db.getIdByPath("/b"))
        assertEquals(1, db.countByPath("/a"))
        assertEquals(b, db.getIdByIdentityHash("h"))
        // An empty hash finds no book.
        assertNull(db.getIdByIdentityHash(""))
        // Inserting an existing path gives -1.
        assertEquals(-1L, add("/a"))
    }

    @Test fun progressTocAndTypographyBelongToTheBook() {
        val id = add("/a")
        db.saveProgress(id, ProgressRow(1, 2, 9, 4, 0.25))
        // A second save replaces the progress row, so only one remains.
        db.saveProgress(id, ProgressRow(3, 0, 9, 0, 0.5))
        assertEquals(ProgressRow(3, 0, 9, 0, 0.5), db.getProgress(id))
        assertEquals(1, count("progress", id))

        db.replaceToc(id, listOf(TocRow(1, 0, "二", 0), TocRow(0, 0, "一", 0, "f")))
        // The second call replaces the whole TOC, and getToc sorts by the first field, not by
        // insertion order.
        db.replaceToc(id, listOf(TocRow(1, 1, "乙", 1), TocRow(0, 0, "甲", 0, "f")))
        assertEquals(listOf(TocRow(0, 0, "甲", 0, "f"), TocRow(1, 1, "乙", 1)), db.getToc(id))

        db.saveTypography(id, 24, 1.8, "Kai")
        val b = db.getById(id)!!
        assertEquals(Triple(24, 1.8, "Kai"), Triple(b.fontPx, b.lineH, b.fontFamily))

        // Deleting the book also removes its progress and TOC rows.
        db.deleteById(id)
        assertNull(db.getById(id))
        assertNull(db.getProgress(id))
        assertEquals(emptyList<TocRow>(), db.getToc(id))
    }

    @Test fun dedupeKeepsTheFirstOfEachHashAndFile() {
        val dir = File(app.filesDir, "d").apply { mkdirs() }
        // keep and sameHash share hash h; file and sameFile spell one path two ways with empty
        // hashes; other stands alone.
        val keep = add("/x", hash = "h")
        val sameHash = add("/y", hash = "h")
        val file = add(File(dir, "c.epub").path, hash = "")
        val sameFile = add("$dir/../d/./c.epub", hash = "")
        val other = add("/z", hash = "")
        db.saveProgress(sameHash, ProgressRow(1, 1, 1, 1, 0.1))
        db.replaceToc(sameHash, listOf(TocRow(0, 0, "t", 0)))
        // The first row of each group survives, and the dropped rows' progress and TOC go with
        // them.
        db.dedupeDuplicates()
        assertEquals(setOf(keep, file, other), db.getAll().map { it.id }.toSet())
        assertEquals(0, count("progress", sameHash) + count("toc", sameHash))
        assertNull(db.getById(sameFile))
    }

    @Test fun aVersion1DatabaseIsUpgradedTo4() {
        app.db.close()
        app.deleteDatabase("onlyread.db")
        // Hand-builds a version 1 file that holds only a books table without typography columns.
        SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("onlyread.db"), null).use { old ->
            old.execSQL("""CREATE TABLE books(id INTEGER PRIMARY KEY AUTOINCREMENT, path TEXT NOT NULL UNIQUE,
                size INTEGER, mtime_ms INTEGER, identity_hash TEXT, title TEXT, author TEXT, language TEXT,
                publisher TEXT, cover_path TEXT, spine_count INTEGER, added_at INTEGER, last_read_at INTEGER, font_id INTEGER)""")
            old.execSQL("INSERT INTO books(path, title, added_at, last_read_at) VALUES ('/old', '旧书', 1, 0)")
            old.version = 1
        }
        // Opening through BooksDb upgrades the file; the old row keeps its title and fontPx reads
        // 0.
        val upgraded = BooksDb(app)
        val b = upgraded.getAll().single()
        assertEquals("旧书" to 0, b.title to b.fontPx)
        upgraded.replaceToc(b.id, listOf(TocRow(0, 0, "一", 0, "f")))
        assertEquals("f", upgraded.getToc(b.id).single().frag)
        upgraded.saveProgress(b.id, ProgressRow(0, 0, 1, 0, 0.0))
        assertEquals(4, upgraded.readableDatabase.version)
    }
}
