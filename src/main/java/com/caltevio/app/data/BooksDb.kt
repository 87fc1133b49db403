/*
 * Stores the library in one SQLite file: one books row per file path, at most one progress row per
 * book, and an ordered list of toc rows per book, linked only by book id with no foreign keys.
 * onCreate builds the current schema at once, while onUpgrade brings older files forward step by
 * step and uses hasColumn so a step that has already run does nothing. Readers map cursor rows to
 * BookEntity, ProgressRow and TocRow through fixed column lists. Multi-table deletes and TOC
 * rewrites each run in one transaction, so a book's rows leave or change together.
 */
package com.caltevio.app.data

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.caltevio.app.util.Logx
import java.io.File

// books/progress/toc 三表的薄封装。
class BooksDb(context: Context) :
    SQLiteOpenHelper(context, "onlyread.db", null, 4) {

    companion object {
        private const val TAG = "BooksDb"

        // SELECT 列清单常量化；fromCursor 用 getColumnIndexOrThrow，漏列会抛异常。
        private const val BOOK_SELECT =
            "id,path,size,mtime_ms,identity_hash,title,author,language,publisher,cover_path," +
                "spine_count,added_at,last_read_at,font_id,font_px,line_h,font_family"
        private const val PROGRESS_SELECT =
            "spine_index,page_index,total_pages,elem_ordinal,percent"
        private const val TOC_SELECT = "ord,spine_index,title,level,frag"
    }

    /**
     * A fresh install gets the version-3 typography columns inline and the version-4 frag column
     * through createV2Tables, so onUpgrade never runs on a newly created file.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """CREATE TABLE books(
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                path TEXT NOT NULL UNIQUE,
                size INTEGER, mtime_ms INTEGER, identity_hash TEXT,
                title TEXT, author TEXT, language TEXT, publisher TEXT,
                cover_path TEXT, spine_count INTEGER,
                added_at INTEGER, last_read_at INTEGER, font_id INTEGER,
                font_px INTEGER DEFAULT 0, line_h REAL DEFAULT 0, font_family TEXT DEFAULT ''
            )"""
        )
        createV2Tables(db)
    }

    /**
     * The steps are separate ifs, not else-if, so they run in sequence. A version-1 file gets toc
     * created with frag already present, so the version-4 check then finds the column and skips
     * its ALTER.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // db 版本二：补 progress / toc 两张表（旧版本只有 books）
        if (oldVersion < 2) createV2Tables(db)
        // db 版本三：books 表加阅读排版三列（带 DEFAULT）。幂等。
        if (oldVersion < 3 && !hasColumn(db, "books", "font_px")) {
            // SQLite adds one column per ALTER statement, so three calls are needed. Only font_px
            // is probed, so the three columns are treated as present or absent together.
            db.execSQL("ALTER TABLE books ADD COLUMN font_px INTEGER DEFAULT 0")
            db.execSQL("ALTER TABLE books ADD COLUMN line_h REAL DEFAULT 0")
            db.execSQL("ALTER TABLE books ADD COLUMN font_family TEXT DEFAULT ''")
        }
        // db 版本四：TOC 增加 frag 字段（片段 id）。幂等。
        if (oldVersion < 4 && !hasColumn(db, "toc", "frag")) {
            db.execSQL("ALTER TABLE toc ADD COLUMN frag TEXT DEFAULT ''")
        }
    }

    /** 判断表中是否已有某列（列名忽略大小写）。 */
    private fun hasColumn(db: SQLiteDatabase, table: String, column: String): Boolean =
        db.rawQuery("PRAGMA table_info($table)", null).use { c ->
            val idx = c.getColumnIndex("name")
            if (idx < 0) return@use false
            while (c.moveToNext()) {
                if (c.getString(idx).equals(column, ignoreCase = true)) return@use true
            }
            false
        }

    /**
     * IF NOT EXISTS lets both onCreate and the version-2 upgrade step call this without failing on
     * tables that already exist.
     */
    private fun createV2Tables(db: SQLiteDatabase) {
        db.execSQL(
            """CREATE TABLE IF NOT EXISTS progress(
                book_id INTEGER PRIMARY KEY,
                spine_index INTEGER, page_index INTEGER, total_pages INTEGER,
                elem_ordinal INTEGER, percent REAL, updated_at INTEGER
            )"""
        )
        db.execSQL(
            """CREATE TABLE IF NOT EXISTS toc(
                book_id INTEGER, ord INTEGER, spine_index INTEGER,
                title TEXT, level INTEGER, frag TEXT DEFAULT ''
            )"""
        )
    }

    // ---- books ----
    fun getAll(): List<BookEntity> {
        val out = ArrayList<BookEntity>()
        // Recently read books come first, and a book never read (last_read_at 0) ranks by its
        // added_at. For example, an unread book added at 100 sorts below one added at 50 but read
        // at 200.
        readableDatabase.rawQuery(
            "SELECT $BOOK_SELECT FROM books ORDER BY " +
                "CASE WHEN last_read_at > 0 THEN last_read_at ELSE added_at END DESC", null
        ).use { c ->
            while (c.moveToNext()) out.add(fromCursor(c))
        }
        return out
    }

    /**
     * id is the primary key, so at most one row can match.
     */
    fun getById(id: Long): BookEntity? {
        readableDatabase.rawQuery(
            "SELECT $BOOK_SELECT FROM books WHERE id=?", arrayOf(id.toString())
        ).use { c -> return if (c.moveToFirst()) fromCursor(c) else null }
    }

    /**
     * path is UNIQUE, so this returns 0 or 1 for an exact string match. Differently written paths
     * to the same file are counted separately.
     */
    fun countByPath(path: String): Int {
        readableDatabase.rawQuery("SELECT COUNT(*) FROM books WHERE path=?", arrayOf(path))
            .use { c -> return if (c.moveToFirst()) c.getInt(0) else 0 }
    }

    // 按 path 取书 id；无返回 null。
    fun getIdByPath(path: String): Long? {
        readableDatabase.rawQuery("SELECT id FROM books WHERE path=?", arrayOf(path))
            .use { c -> return if (c.moveToFirst()) c.getLong(0) else null }
    }

    /**
     * The typography columns are left out, so a new row takes their defaults: 0, 0 and an empty
     * string. SQLiteDatabase.insert returns the new row id, or -1 if the insert fails, as it does
     * on a duplicate path.
     */
    fun insert(b: BookEntity): Long {
        val cv = ContentValues().apply {
            put("path", b.path); put("size", b.size); put("mtime_ms", b.mtimeMs)
            put("identity_hash", b.identityHash); put("title", b.title)
            put("author", b.author); put("language", b.language); put("publisher", b.publisher)
            put("cover_path", b.coverPath); put("spine_count", b.spineCount)
            put("added_at", b.addedAt); put("last_read_at", b.lastReadAt); put("font_id", b.fontId)
        }
        return writableDatabase.insert("books", null, cv)
    }

    /**
     * A null path stores NULL, which fromCursor reads back as a null cover path.
     */
    fun updateCoverPath(id: Long, path: String?) {
        val cv = ContentValues().apply { put("cover_path", path) }
        writableDatabase.update("books", cv, "id=?", arrayOf(id.toString()))
    }

    /**
     * Setting last_read_at above zero moves the book up in getAll's ordering.
     */
    fun touch(id: Long, time: Long) {
        val cv = ContentValues().apply { put("last_read_at", time) }
        writableDatabase.update("books", cv, "id=?", arrayOf(id.toString()))
    }

    fun deleteById(id: Long) {
        // 用事务一并清 books/progress/toc（无外键），避免 progress/toc 残留。
        val db = writableDatabase
        // Deleting an id that does not exist removes nothing from each table and still commits.
        db.beginTransaction()
        try {
            db.delete("books", "id=?", arrayOf(id.toString()))
            db.delete("progress", "book_id=?", arrayOf(id.toString()))
            db.delete("toc", "book_id=?", arrayOf(id.toString()))
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    // ---- progress ----
    fun getProgress(bookId: Long): ProgressRow? {
        // Returns null when the book has never saved a position.
        readableDatabase.rawQuery(
            "SELECT $PROGRESS_SELECT FROM progress WHERE book_id=?",
            arrayOf(bookId.toString())
        ).use { c ->
            if (c.moveToFirst()) return ProgressRow(
                c.getInt(c.getColumnIndexOrThrow("spine_index")),
                c.getInt(c.getColumnIndexOrThrow("page_index")),
                c.getInt(c.getColumnIndexOrThrow("total_pages")),
                c.getInt(c.getColumnIndexOrThrow("elem_ordinal")),
                c.getDouble(c.getColumnIndexOrThrow("percent")),
            )
        }
        return null
    }

    fun saveProgress(bookId: Long, row: ProgressRow) {
        val cv = ContentValues().apply {
            put("book_id", bookId); put("spine_index", row.spineIndex)
            put("page_index", row.pageIndex); put("total_pages", row.totalPages)
            put("elem_ordinal", row.elemOrdinal); put("percent", row.percent)
            put("updated_at", System.currentTimeMillis())
        }
        // book_id is the progress primary key, so REPLACE keeps one row per book and overwrites
        // the previous position along with its updated_at time.
        writableDatabase.insertWithOnConflict("progress", null, cv, SQLiteDatabase.CONFLICT_REPLACE)
    }

    // ---- toc ----
    fun replaceToc(bookId: Long, rows: List<TocRow>) {
        val db = writableDatabase
        // The delete and the inserts share one transaction, so a failure leaves the old TOC in
        // place. An empty list just clears the book's entries.
        db.beginTransaction()
        try {
            db.delete("toc", "book_id=?", arrayOf(bookId.toString()))
            for (r in rows) {
                val cv = ContentValues().apply {
                    put("book_id", bookId); put("ord", r.ord)
                    put("spine_index", r.spineIndex); put("title", r.title)
                    put("level", r.level); put("frag", r.frag)
                }
                db.insert("toc", null, cv)
            }
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    fun getToc(bookId: Long): List<TocRow> {
        val out = ArrayList<TocRow>()
        // Rows come back in ord order, and a null title or frag is read as an empty string.
        readableDatabase.rawQuery(
            "SELECT $TOC_SELECT FROM toc WHERE book_id=? ORDER BY ord", arrayOf(bookId.toString())
        ).use { c ->
            val iO = c.getColumnIndexOrThrow("ord")
            val iS = c.getColumnIndexOrThrow("spine_index")
            val iT = c.getColumnIndexOrThrow("title")
            val iL = c.getColumnIndexOrThrow("level")
            val iF = c.getColumnIndexOrThrow("frag")
            while (c.moveToNext()) {
                out.add(
                    TocRow(
                        c.getInt(iO), c.getInt(iS), c.getString(iT) ?: "", c.getInt(iL),
                        c.getString(iF) ?: "",
                    )
                )
            }
        }
        return out
    }

    /**
     * Expects a cursor selected with BOOK_SELECT. The text columns author, language, publisher and
     * cover_path stay nullable, and a NULL font_id stays null. A NULL font_px or line_h becomes 0.
     */
    private fun fromCursor(c: Cursor) = BookEntity(
        c.getLong(c.getColumnIndexOrThrow("id")), c.getString(c.getColumnIndexOrThrow("path")) ?: "",
        c.getLong(c.getColumnIndexOrThrow("size")), c.getLong(c.getColumnIndexOrThrow("mtime_ms")),
        c.getString(c.getColumnIndexOrThrow("identity_hash")) ?: "",
        c.getString(c.getColumnIndexOrThrow("title")) ?: "",
        c.getString(c.getColumnIndexOrThrow("author")), c.getString(c.getColumnIndexOrThrow("language")),
        c.getString(c.getColumnIndexOrThrow("publisher")), c.getString(c.getColumnIndexOrThrow("cover_path")),
        c.getInt(c.getColumnIndexOrThrow("spine_count")),
        c.getLong(c.getColumnIndexOrThrow("added_at")), c.getLong(c.getColumnIndexOrThrow("last_read_at")),
        if (c.isNull(c.getColumnIndexOrThrow("font_id"))) null else c.getLong(c.getColumnIndexOrThrow("font_id")),
        if (c.isNull(c.getColumnIndexOrThrow("font_px"))) 0 else c.getInt(c.getColumnIndexOrThrow("font_px")),
        if (c.isNull(c.getColumnIndexOrThrow("line_h"))) 0.0 else c.getDouble(c.getColumnIndexOrThrow("line_h")),
        c.getString(c.getColumnIndexOrThrow("font_family")) ?: "",
    )

    // 按 identity_hash 反查书 id，命中返回最小 id（空串不查）。
    fun getIdByIdentityHash(hash: String): Long? {
        if (hash.isEmpty()) return null
        // ORDER BY id with LIMIT 1 picks the oldest of several rows that share a hash, which is
        // the same row dedupeDuplicates keeps for that hash.
        readableDatabase.rawQuery(
            "SELECT id FROM books WHERE identity_hash=? ORDER BY id LIMIT 1", arrayOf(hash)
        ).use { c -> return if (c.moveToFirst()) c.getLong(0) else null }
    }

    // 更新 books.path；失败时记录日志并跳过。
    fun updatePath(id: Long, path: String) {
        val cv = ContentValues().apply { put("path", path) }
        try {
            // path is UNIQUE, so moving a book onto a path another book already holds throws, and
            // the row keeps its old path.
            writableDatabase.update("books", cv, "id=?", arrayOf(id.toString()))
        } catch (e: Exception) {
            // 可能是 path UNIQUE 冲突 → 跳过，避免崩溃
            Logx.w(TAG, "路径归一跳过（可能 UNIQUE 冲突）: $path", e)
        }
    }

    // 两轮去重：第 1 轮按 identity_hash（保留最早 id），第 2 轮按 canonicalPath（保留最早 id）；
    // 重复条目在 books/progress/toc 三表一并删除。
    fun dedupeDuplicates() {
        val db = writableDatabase
        // LinkedHashSet keeps ids in the order they were marked and holds each id once, even if
        // both passes flag it.
        val dupIds = LinkedHashSet<Long>()
        // 第 1 轮·按 identity_hash：组内保留最小 id，其余标删
        run {
            val groups = HashMap<String, MutableList<Long>>()
            // Rows arrive in ascending id order, so each group's list is sorted and its first
            // entry is the oldest.
            db.rawQuery("SELECT id, identity_hash FROM books WHERE identity_hash IS NOT NULL AND identity_hash<>'' ORDER BY id", null).use { c ->
                while (c.moveToNext()) {
                    groups.getOrPut(c.getString(1) ?: "") { mutableListOf() }.add(c.getLong(0))
                }
            }
            for ((_, ids) in groups) {
                if (ids.size <= 1) continue
                // For example, ids 3, 7 and 9 sharing one hash mark 7 and 9 and keep 3.
                for (i in 1 until ids.size) dupIds.add(ids[i])
            }
        }
        // 第 2 轮·按 canonicalPath：同一物理文件只留一条（保留最小 id）
        run {
            val seen = HashMap<String, Long>()
            // This pass reads every row again, including rows already marked in the first pass.
            db.rawQuery("SELECT id, path FROM books ORDER BY id", null).use { c ->
                while (c.moveToNext()) {
                    val bid = c.getLong(0); var path = c.getString(1) ?: ""
                    if (path.isEmpty()) continue
                    path = try {
                        // canonicalPath resolves "." and ".." segments and symbolic links, so
                        // "/books/../a.epub" and "/a.epub" collide. If resolving throws, the raw
                        // string is compared instead.
                        File(path).canonicalPath
                    } catch (e: Exception) {
                        Logx.w(TAG, "canonicalPath 失败，退化为原路径: $path", e); path
                    }
                    val first = seen[path]
                    // Because ids arrive in ascending order, the first id seen for a canonical
                    // path is kept and any later id for it is marked. For example, 2 is kept and 5
                    // is marked.
                    if (first == null) seen[path] = bid else if (bid != first) dupIds.add(bid)
                }
            }
        }
        // With no duplicates, no write transaction is opened.
        if (dupIds.isEmpty()) return
        db.beginTransaction()
        // All deletions commit together, so if any of them throws, none of them stay.
        try {
            for (did in dupIds) {
                db.delete("books", "id=?", arrayOf(did.toString()))
                db.delete("progress", "book_id=?", arrayOf(did.toString()))
                db.delete("toc", "book_id=?", arrayOf(did.toString()))
            }
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    // 落盘本书排版偏好（字号 / 行距 / 字族）。
    fun saveTypography(bookId: Long, fontPx: Int, lineH: Double, fontFamily: String) {
        val cv = ContentValues().apply {
            put("font_px", fontPx)
            put("line_h", lineH)
            put("font_family", fontFamily)
        }
        // An unknown bookId updates no row and raises no error.
        writableDatabase.update("books", cv, "id=?", arrayOf(bookId.toString()))
    }
}
