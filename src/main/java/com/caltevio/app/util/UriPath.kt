/*
 * Turns a picker Uri into a local file path. File Uris give their path directly; other Uris try
 * the document id first and then the provider's _data column. Any exception is logged and gives
 * null.
 */
package com.caltevio.app.util

import android.content.ContentResolver
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import java.io.File

/** 把系统选择器返回的 Uri 还原成本地文件路径；还原不了返回 null。 */
object UriPath {
    private const val TAG = "UriPath"
    private const val EXTERNAL_STORAGE_DOCS = "com.android.externalstorage.documents"

    fun resolve(resolver: ContentResolver, uri: Uri): String? = try {
        if (uri.scheme == ContentResolver.SCHEME_FILE) uri.path
        else documentPath(uri) ?: dataColumn(resolver, uri)
    } catch (e: Exception) {
        Logx.w(TAG, "Uri 还原本地路径失败: $uri", e)
        null
    }

    /** 文档 id：`raw:/绝对路径`，或外部存储文档的 `primary:相对路径` / `<卷>:相对路径`。 */
    private fun documentPath(uri: Uri): String? {
        val id = runCatching { DocumentsContract.getDocumentId(uri) }.getOrNull() ?: return null
        if (id.startsWith("raw:")) return id.removePrefix("raw:")
        if (uri.authority != EXTERNAL_STORAGE_DOCS) return null
        val volume = id.substringBefore(':')
        // primary maps to the external storage root; any other volume is looked for under
        // /storage.
        val root = if (volume.equals("primary", ignoreCase = true)) {
            Environment.getExternalStorageDirectory()
        } else {
            File("/storage/$volume")
        }
        // An id without a colon has an empty relative part, so the result is the volume root.
        return File(root, id.substringAfter(':', "")).path
    }

    private fun dataColumn(resolver: ContentResolver, uri: Uri): String? =
        resolver.query(uri, arrayOf("_data"), null, null, null)?.use { c ->
            val idx = c.getColumnIndex("_data")
            // Null when the provider has no _data column or returns no row.
            if (idx >= 0 && c.moveToFirst()) c.getString(idx) else null
        }
}
