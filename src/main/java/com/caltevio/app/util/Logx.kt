/*
 * Writes warnings together with their throwable to Logcat through android.util.Log.
 */
package com.caltevio.app.util

import android.util.Log

/** 日志封装：警告连同异常一起写入 Logcat。 */
object Logx {
    fun w(tag: String, msg: String, e: Throwable?) {
        Log.w(tag, msg, e)
    }
}
