/*
 * At process start, migrates reader preferences, drops duplicate book records with any error
 * ignored, then makes sure external variants exist before loading them.
 */
package com.caltevio.app

import android.app.Application
import android.content.Context
import com.caltevio.app.data.BooksDb
import com.caltevio.app.reader.ReaderPrefs
import com.caltevio.app.reader.VariantsStore

class App : Application() {

    /**
     * Opened on first use, which is the dedupe call in onCreate.
     */
    val db: BooksDb by lazy { BooksDb(this) }

    override fun onCreate() {
        super.onCreate()
        // 按需迁移阅读偏好
        ReaderPrefs.migrateIfNeeded(this)
        // 启动时清理重复的书籍记录
        try {
            db.dedupeDuplicates()
        } catch (_: Throwable) {
            // 清理失败不影响启动，忽略
        }

        // 确保外部变体配置存在，并在启动时加载
        VariantsStore.ensureExternal(this)
        VariantsStore.loadOnStartup(this)
    }
}
