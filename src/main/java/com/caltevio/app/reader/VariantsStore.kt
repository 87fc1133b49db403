/*
 * Keeps one variant table in memory, read from a file under external storage with the bundled
 * asset as fallback. ensureExternal copies the asset out only when no file exists. loadOnStartup
 * reads, parses and replaces the cache in one assignment, leaving in lastError the reason the
 * asset was used, which consumeError hands out once.
 */
package com.caltevio.app.reader

import android.content.Context
import android.os.Environment
import com.caltevio.app.util.Logx
import java.io.File

/**
 * variants.json 的外置文件与内存缓存。
 *
 *  · 外置文件：外部存储根目录下的 onlyread/variants.json
 *  · 内置模板：assets/variants.json（首次写出；外置缺失、为空或格式错误时回退使用）。
 */
object VariantsStore {

    private const val DIR_NAME = "onlyread"
    private const val FILE_NAME = "variants.json"
    private const val ASSET_NAME = "variants.json"

    /**
     * 内存中的异体字表，初始为空，由 loadOnStartup 设置。
     */
    @Volatile
    private var cache: Map<String, List<String>> = emptyMap()

    /** 最近一次加载错误（null = 无错）。 */
    @Volatile
    var lastError: String? = null
        private set

    fun externalFile(): File =
        File(File(Environment.getExternalStorageDirectory(), DIR_NAME), FILE_NAME)

    /** 给用户看：外置文件的绝对路径。 */
    fun externalPath(): String = externalFile().absolutePath

    /** 当前内存中的异体字表。 */
    fun current(): Map<String, List<String>> = cache

    /** 取出 lastError 并清空。 */
    fun consumeError(): String? {
        val e = lastError
        lastError = null
        return e
    }

    /** 读取内置模板；失败时返回 "{}"。 */
    private fun templateJson(context: Context): String =
        try {
            // use closes the reader even if readText throws; any failure yields "{}", which parses
            // to an empty table.
            context.assets.open(ASSET_NAME).bufferedReader().use { it.readText() }
        } catch (e: Exception) {
            Logx.w(TAG, "读取内置异体字模板失败", e)
            "{}"
        }

    /**
     * 若外置文件不存在，把内置模板写出去。
     * 不解析 —— 加载由 loadOnStartup 负责。
     */
    fun ensureExternal(context: Context) {
        val f = externalFile()
        // An existing file, including a user-edited one, is never overwritten.
        if (f.isFile) return
        try {
            f.parentFile?.mkdirs()
            f.writeText(templateJson(context), Charsets.UTF_8)
        } catch (e: Exception) {
            Logx.w(TAG, "写出外部异体字表失败", e)
        }
    }

    /**
     * 启动时加载异体字表到内存：
     *  · 外置文件优先；外置缺失或为空白时用内置模板。
     *  · 外置读取失败、解析为空表或格式错误时记录 [lastError]，改用内置模板。
     */
    fun loadOnStartup(context: Context) {
        lastError = null
        val ext = externalFile()
        val extRaw = try {
            if (ext.isFile) {
                val t = ext.readText(Charsets.UTF_8)
                if (t.isBlank()) null else t
            } else null
        } catch (e: Exception) {
            lastError = "variants.json 读取失败，已改用内置字表：${e.message}"
            null
        }
        val assetRaw = templateJson(context)

        val parsed: Map<String, List<String>> = try {
            // 外置优先；外置缺失或为空白时用内置模板
            val src = extRaw ?: assetRaw
            val m = Variants.parse(src)
            // 解析结果为空表时改用内置模板
            if (m.isEmpty()) {
                // A read-failure message set earlier is kept, since that path also reaches here
                // through assetRaw.
                if (lastError == null) lastError = "variants.json 为空表，已改用内置字表"
                Variants.parse(assetRaw)
            } else m
        } catch (e: Exception) {
            lastError = "variants.json 格式错误，已改用内置字表：${e.message}"
            // This catch also covers the asset parse in the empty-table branch; if the asset is
            // malformed too, the cache becomes empty and expandQuery returns queries unchanged.
            try { Variants.parse(assetRaw) } catch (e2: Exception) {
                Logx.w(TAG, "内置异体字模板也解析失败", e2)
                emptyMap()
            }
        }

        // Assigned once after parsing, so readers of the volatile field see either the old table
        // or the finished new one.
        cache = parsed
    }

    private const val TAG = "VariantsStore"
}
