package com.caltevio.app.reader

import android.content.Context
import android.content.SharedPreferences

/**
 * 阅读器偏好持久化（主题 / 页边距 / 字号 / 异体字开关 / 行距 / 字体）。
 */
object ReaderPrefs {
    private const val FILE = "reader_prefs"

    // 偏好的 schema 版本：
    // < 2 时补齐缺失的默认值；为 2 时把旧默认字号 20 改为 22。
    private const val SCHEMA = 3

    const val THEME_WHITE = 0 // 白
    const val THEME_PAPER = 1 // 纸色
    const val THEME_NIGHT = 2 // 夜间

    private fun sp(c: Context) = c.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /**
     * 按 schema 版本做一次性迁移，已是当前版本则不做任何事。
     */
    fun migrateIfNeeded(c: Context) {
        val s = sp(c)
        val ver = s.getInt("schema", 0)
        // Migration runs once per store: after the schema key is written, later calls return here
        // without touching any value.
        if (ver >= SCHEMA) return
        val e = s.edit()
        // A missing schema reads as 0, so a fresh store also takes this branch and gets every
        // default written explicitly; a value the user already saved is kept.
        if (ver < 2) {
            // 补齐缺失的默认值
            for ((k, v) in listOf("font_px" to 22, "margin_l" to 10, "margin_r" to 10, "margin_t" to 30, "margin_b" to 30, "fn_font" to 20)) {
                if (!s.contains(k)) e.putInt(k, v)
            }
            if (!s.contains("line_h")) e.putLong("line_h", java.lang.Double.doubleToRawLongBits(1.5))
        } else if (s.getInt("font_px", 22) == 20) {
            // 旧默认字号 20 改为新默认 22
            e.putInt("font_px", 22)
        }
        // The schema goes into the same edit as the migrated values, so one apply() persists both.
        // At version 2 only a font_px of exactly 20 becomes 22; any other size is kept.
        e.putInt("schema", SCHEMA).apply()
    }

    fun theme(c: Context) = sp(c).getInt("theme", THEME_PAPER)
    fun setTheme(c: Context, t: Int) = sp(c).edit().putInt("theme", t).apply()

    /**
     * These read defaults (margins 10/10/30/30, font 22, footnote 20) match the values
     * migrateIfNeeded writes; change both together.
     */
    fun marginL(c: Context) = sp(c).getInt("margin_l", 10)
    fun marginR(c: Context) = sp(c).getInt("margin_r", 10)
    fun marginT(c: Context) = sp(c).getInt("margin_t", 30)
    fun marginB(c: Context) = sp(c).getInt("margin_b", 30)

    fun setMargins(c: Context, l: Int, r: Int, t: Int, b: Int) = sp(c).edit()
        .putInt("margin_l", l).putInt("margin_r", r)
        .putInt("margin_t", t).putInt("margin_b", b).apply()

    fun fontSize(c: Context) = sp(c).getInt("font_px", 22)
    fun setFontSize(c: Context, v: Int) = sp(c).edit().putInt("font_px", v).apply()

    /**
     * 异体字归一总开关，默认开。
     */
    fun variantsOn(c: Context) = sp(c).getBoolean("variants_on", true)
    fun setVariantsOn(c: Context, v: Boolean) = sp(c).edit().putBoolean("variants_on", v).apply()

    /** 正文行距倍数，默认 1.5；以 double 的原始位存为 long。 */
    fun lineHeight(c: Context) = sp(c).getLong(
        "line_h", java.lang.Double.doubleToRawLongBits(1.5)
    ).let { java.lang.Double.longBitsToDouble(it) }
    /**
     * SharedPreferences has no double type. Storing the raw bits as a long round-trips the value
     * exactly, so 1.5 reads back as 1.5.
     */
    fun setLineHeight(c: Context, v: Double) = sp(c).edit()
        .putLong("line_h", java.lang.Double.doubleToRawLongBits(v)).apply()

    /** 字体族名（"" = 默认）。 */
    fun fontFamily(c: Context) = sp(c).getString("font_family", "") ?: ""
    fun setFontFamily(c: Context, v: String) = sp(c).edit().putString("font_family", v).apply()

    /** 注释字号，默认 20。 */
    fun fnFont(c: Context) = sp(c).getInt("fn_font", 20)
    fun setFnFont(c: Context, v: Int) = sp(c).edit().putInt("fn_font", v).apply()

    /** 用户导入字体文件的绝对路径（"" = 未设置）。 */
    fun fontPath(c: Context) = sp(c).getString("font_path", "") ?: ""
    fun setFontPath(c: Context, p: String) = sp(c).edit().putString("font_path", p).apply()
}
