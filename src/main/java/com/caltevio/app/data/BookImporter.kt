/*
 * Imports a local or Uri-addressed EPUB into the shelf database held by App, de-duplicating before
 * any insert. importUri turns a Uri into a readable File, and importFile then looks for an
 * existing record in three steps: by canonical path, by raw absolute path, and, after parsing, by
 * the identity hash from Hashing.shortHash. Any match goes through existing, which repoints the
 * stored path to the canonical one and reports alreadyExists. Otherwise it inserts a BookEntity,
 * caches the TOC rows, and copies the cover bytes into filesDir/covers. isEpubUri is a separate
 * check that callers can run first.
 */
package com.caltevio.app.data

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import com.caltevio.app.App
import com.caltevio.app.R
import com.caltevio.app.epub.EpubArchive
import com.caltevio.app.util.EpubNames
import com.caltevio.app.util.Hashing
import com.caltevio.app.util.Logx
import com.caltevio.app.util.UriPath
import java.io.File

/**
 * 外部书籍导入：把 Uri 或本地 EPUB 文件解析、按路径与文件身份去重、
 * 缓存目录与封面，然后登记到书架。
 *
 * 已存在时不重复插入，而是更新 path 指向最新位置，
 * 并把返回的 [Result.alreadyExists] 置真。
 */
object BookImporter {
    private const val TAG = "BookImporter"

    /**
     * 判断该 Uri 是否可作为 EPUB 导入，依次检查：
     * MIME > 显示名(DISPLAY_NAME) > Uri.path > 解析出的本地路径。
     */
    fun isEpubUri(context: Context, uri: Uri): Boolean {
        // 1) 显式 MIME
        val mime = runCatching { context.contentResolver.getType(uri) }.getOrNull()
        // The checks short-circuit, so each later lookup, including the resolver query and the
        // path resolution, runs only when every earlier check has failed.
        if (EpubNames.isEpubMime(mime)) return true
        // 2) 显示名(DISPLAY_NAME)
        if (EpubNames.looksLikeEpub(displayName(context, uri))) return true
        // 3) Uri.path
        if (EpubNames.looksLikeEpub(uri.path)) return true
        // 4) 解析出的本地路径
        return EpubNames.looksLikeEpub(UriPath.resolve(context.contentResolver, uri))
    }

    /** 用 DISPLAY_NAME 查 Uri 的显示名，任何 resolver 异常均吞掉返回 null。 */
    private fun displayName(context: Context, uri: Uri): String? {
        return try {
            // A null cursor makes the whole expression null, and use closes the cursor on every
            // exit.
            context.contentResolver.query(uri, null, null, null, null)?.use { c ->
                val idx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                // getColumnIndex gives -1 when the column is absent, and moveToFirst is false on
                // an empty cursor; both cases yield null.
                if (idx >= 0 && c.moveToFirst()) c.getString(idx) else null
            }
        } catch (e: Exception) {
            Logx.w(TAG, "读取 Uri 显示名失败", e); null
        }
    }

    /**
     * 把 Uri 解析为可直接读取的本地 File。
     * 解析不到、不是文件或不可读 ⇒ 抛 IllegalArgumentException(要求本地文件)。
     */
    fun resolveFile(context: Context, uri: Uri): File {
        val path = UriPath.resolve(context.contentResolver, uri)
        val f = path?.let { File(it) }
        // One check covers an unresolvable Uri, a directory and an unreadable file, and the
        // message is a localized string resource.
        if (f == null || !f.isFile || !f.canRead()) {
            throw IllegalArgumentException(context.getString(R.string.import_need_local))
        }
        return f
    }

    /** 把 Uri 导入书架并返回结果（含是否已存在提示）。包装 [resolveFile] + [importFile]。 */
    fun importUri(context: Context, uri: Uri): Result =
        importFile(context, resolveFile(context, uri))

    /** 把本地 EPUB 文件导入书架并返回结果（含是否已存在提示）。 */
    fun importFile(context: Context, file: File): Result {
        val db = (context.applicationContext as App).db

        // 先按归一化路径查；归一失败时沿用原文件
        val canonical = try {
            // Canonicalizing resolves symlinks and "..", so one file reached through different
            // paths maps to one record.
            file.canonicalFile
        } catch (e: Exception) {
            Logx.w(TAG, "canonicalFile 归一失败，使用原路径", e)
            file
        }
        val canonicalPath = canonical.absolutePath
        val fallbackName = canonical.nameWithoutExtension

        val bookIdByPath = db.getIdByPath(canonicalPath)
        if (bookIdByPath != null) {
            return existing(db, canonicalPath, bookIdByPath, fallbackName)
        }

        // 再按原始绝对路径查
        val path = file.absolutePath
        // Finds records stored under a non-canonical path; existing rewrites them to the canonical
        // path, so the next import hits the first lookup.
        val bookIdByPathRaw = db.getIdByPath(path)
        if (bookIdByPathRaw != null) {
            return existing(db, canonicalPath, bookIdByPathRaw, fallbackName)
        }

        // use closes the archive on every return, including the early ones inside the block.
        EpubArchive(canonical).use { epub ->
            val parsed = epub.parseBook()
                ?: throw IllegalArgumentException("EPUB 解析失败：未找到有效的 OPF")

            // The hash is computed only after parsing succeeds, so an invalid EPUB throws before
            // any hashing; the lookup below catches the same book moved to a new path.
            val identityHash = Hashing.shortHash(canonical)
            // For example, a blank parsed title for /sdcard/foo.epub becomes "foo".
            val providedTitle = parsed.title.ifBlank { fallbackName }

            // 同身份的书已登记：更新 path，返回已存在提示
            val bookIdByHash = db.getIdByIdentityHash(identityHash)
            if (bookIdByHash != null) {
                return existing(db, canonicalPath, bookIdByHash, providedTitle)
            }

            // The cover path starts null and is filled by updateCoverPath once the insert returns
            // bookId, because the cover file name embeds that id.
            val entity = BookEntity(
                id = 0L,
                path = canonicalPath,
                size = canonical.length(),
                mtimeMs = canonical.lastModified(),
                identityHash = identityHash,
                title = providedTitle,
                author = parsed.author,
                language = parsed.language,
                publisher = parsed.publisher,
                coverPath = null,
                spineCount = parsed.spine.size,
                addedAt = System.currentTimeMillis(),
                lastReadAt = 0L,
            )
            val bookId = db.insert(entity)
            // A negative id is treated as a failed insert; if no record exists at the path either,
            // the import throws.
            if (bookId < 0) {
                // 插入失败：按路径回查已有记录
                val existingId = db.getIdByPath(canonicalPath)
                    ?: throw IllegalArgumentException("书籍登记失败：路径冲突")
                return existing(db, canonicalPath, existingId, entity.title)
            }

            // 写目录缓存（失败不影响登记）
            try {
                // Each row stores its position in the parsed TOC, and a null fragment is stored as
                // an empty string.
                val rows = parsed.toc.mapIndexed { index, item ->
                    TocRow(index, item.spineIndex, item.title, item.level, item.frag ?: "")
                }
                db.replaceToc(bookId, rows)
            } catch (e: Exception) {
                Logx.w(TAG, "目录缓存写入失败（不影响书籍登记）", e)
            }

            // 缓存封面到 filesDir/covers/cover_{bookId}
            val coverPathInEpub = parsed.coverPath
            if (coverPathInEpub != null) {
                // A null entryBytes result leaves coverPath null. Unlike the TOC step, exceptions
                // here are not caught and reach the caller.
                epub.entryBytes(coverPathInEpub)?.let {
                    val coversDir = File(context.filesDir, "covers")
                    coversDir.mkdirs()
                    val coverFile = File(coversDir, "cover_$bookId")
                    coverFile.writeBytes(it)
                    db.updateCoverPath(bookId, coverFile.absolutePath)
                }
            }

            // alreadyExists is false only on this fresh-insert path.
            return Result(bookId, entity.title, "已导入：${entity.title}", false)
        }
    }

    /** 书籍已存在：把 path 指向最新位置，返回已存在提示。 */
    private fun existing(db: BooksDb, path: String, bookId: Long, fallbackTitle: String): Result {
        val book = db.getById(bookId)
        // The stored title takes precedence; the caller's title is used only when getById returns
        // null.
        val title = book?.title ?: fallbackTitle
        db.updatePath(bookId, path)
        return Result(bookId, title, "该书已在书架中", true)
    }

    /** 外部导入结果。[bookId] 书籍 ID，[title] 书名，[message] 用户可读提示，[alreadyExists] 是否已存在 */
    data class Result(val bookId: Long, val title: String, val message: String, val alreadyExists: Boolean)
}
