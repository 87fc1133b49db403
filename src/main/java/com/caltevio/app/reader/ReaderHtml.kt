/*
 * Prepares EPUB chapter HTML for a reader using stateless, precompiled regexes. extractVisibleText
 * turns markup into plain text; plainRanges or regexRanges find match ranges in that text, and
 * buildSnippet cuts a context window around one match. markChapterForReader adds a data-fnhide
 * attribute to footnote-like elements, and pageFromContentLeft turns a horizontal content offset
 * into a page index. bookFontFamilies collects font names that fontStackCss quotes into a font
 * stack, while prependFontFamilyInHtml runs prependFontFamily on each style block and inline style
 * attribute.
 */
package com.caltevio.app.reader

object ReaderHtml {
    /**
     * Group 1 is the tag name, group 2 the attributes and group 3 the inner content; the
     * backreference \1 with a lazy body ends the match at the first closing tag of the same name,
     * so nested same-name elements stop early.
     */
    val BLOCK_PATTERN = Regex(
        """(?is)<(p|li|blockquote|h[1-6]|dd|dt|div)\b([^>]*)>(.*?)</\1\s*>""",
    )

    // 视为内联的标签：提取文本时只去掉标签，不换行
    private val inlineTags = setOf(
        "a", "span", "u", "b", "i", "em", "strong", "sup", "sub", "small", "big",
        "code", "cite", "q", "mark", "font", "s", "strike", "tt", "abbr", "bdi",
        "bdo", "ruby", "rt", "rp", "time", "var", "kbd", "samp", "del", "ins",
        "label", "br", "wbr",
    )

    private val entNameRe = Regex("""&[a-zA-Z][a-zA-Z0-9]*;""")
    private val entNumRe = Regex("""&#(x?)([0-9a-fA-F]+);""")
    private val SCRIPT_STYLE_RE = Regex("""(?is)<(script|style)[\s\S]*?</\1>""")
    private val ANY_TAG_RE = Regex("""(?is)</?([a-zA-Z][a-zA-Z0-9]*)[^>]*>""")
    /**
     * Literal U+00A0 characters are collapsed here too, so the output holds only single ordinary
     * spaces.
     */
    private val WS_COLLAPSE_RE = Regex("[ \\t\\n\\u000B\\u000C\\r\\u00A0]+")

    private val ASIDE_OPEN_RE = Regex("""(?i)<aside([^>]*)>""")
    private val ETYPE_TAG_RE = Regex("""(?i)<([a-zA-Z][a-zA-Z0-9]*)((?:\s[^>]*)?)>""")
    private val ETYPE_ATTR_RE = Regex("""(?i)\sepub:type\s*=\s*["']([^"']*)["']""")
    private val WS_SPLIT_RE = Regex("""\s+""")

    fun isInlineTag(tag: String): Boolean = tag.lowercase() in inlineTags

    /**
     * 提取可见文本：去掉 script/style，非内联标签替换为换行，内联标签只去掉标签保留内容，
     * 再解码实体并合并空白。
     */
    fun extractVisibleText(inner: String): String {
        // With neither '<' nor '&' no pattern below can match, so the input is returned as is,
        // without collapsing or trimming whitespace.
        if (!inner.contains('<') && !inner.contains('&')) return inner
        var s = inner
        // Scripts and styles go first, because tag stripping alone would leave their code in the
        // text.
        s = s.replace(SCRIPT_STYLE_RE, " ")
        s = s.replace(ANY_TAG_RE) { m ->
            val tag = m.groupValues[1].lowercase()
            if (tag in inlineTags) "" else "\n"
        }
        // Unknown named entities become a space. Named entities are decoded before numeric ones,
        // so "&amp;#65;" ends up as "A".
        s = s.replace(entNameRe) { m ->
            when (m.value.lowercase()) {
                "&amp;" -> "&"
                "&lt;" -> "<"
                "&gt;" -> ">"
                "&quot;" -> "\""
                "&apos;", "&#39;" -> "'"
                "&nbsp;" -> " "
                else -> " "
            }
        }
        // Entities are decoded after tags are stripped, so "&lt;p&gt;" survives as the literal
        // text "<p>".
        s = s.replace(entNumRe) { m ->
            val cp = try {
                // Only a lowercase x marks hex, because entNumRe is case-sensitive, so &#X41; is
                // left undecoded.
                if (m.groupValues[1] == "x")
                    Integer.parseInt(m.groupValues[2], 16)
                else
                    Integer.parseInt(m.groupValues[2])
            } catch (e: NumberFormatException) {
                // Decimal digits mixed with hex letters (&#1a;) or values too large for Int fail
                // to parse and become a space.
                return@replace " "
            }
            // Only BMP code points from 0x20 up become characters; supplementary ones such as
            // &#x1F600; and C1 controls become a space, because toChar would truncate them.
            if (cp in 0x20..0xFFFF && !Character.isISOControl(cp)) cp.toChar().toString() else " "
        }
        return s.replace(WS_COLLAPSE_RE, " ").trim()
    }

    fun buildSnippet(text: String, match: IntRange, context: Int = 24): String {
        val start = (match.first - context).coerceAtLeast(0)
        // The +1 is needed because substring's end is exclusive: with a text length of 100, match
        // 50..54 and context 24, the window is 26 until 79, with an ellipsis on both sides.
        val end = (match.last + context + 1).coerceAtMost(text.length)
        val sb = StringBuilder()
        if (start > 0) sb.append('\u2026')
        sb.append(text.substring(start, end).replace("\n", " "))
        if (end < text.length) sb.append('\u2026')
        return sb.toString()
    }

    /** 不区分大小写地查找 qLower 的各个不重叠出现位置。 */
    fun plainRanges(text: String, qLower: String): List<IntRange> {
        // An empty query would be found at the same index forever, because index would never
        // advance.
        if (qLower.isEmpty()) return emptyList()
        val ranges = mutableListOf<IntRange>()
        var index = 0
        val qLen = qLower.length
        while (index <= text.length - qLen) {
            val found = text.indexOf(qLower, index, ignoreCase = true)
            if (found < 0) break
            ranges.add(found..(found + qLen - 1))
            // Searching resumes after the whole match, so ranges never overlap: "aaa" with query
            // "aa" yields only 0..1.
            index = found + qLen
        }
        return ranges
    }

    /**
     * Empty matches, such as those of "a*" at every position, are dropped so callers never get an
     * empty range.
     */
    fun regexRanges(text: String, re: Regex): List<IntRange> =
        re.findAll(text).mapNotNull { if (it.range.isEmpty()) null else it.range }.toList()

    /**
     * 给章节 HTML 里的注释元素加 data-fnhide 标记：所有 `<aside>` 开标签，
     * 以及 epub:type 含 footnote/note/endnote/rearnote 的标签（已带 data-fnhide 的不重复标）。
     * `epub:type="noteref"` 不在其列，不会被标记。
     */
    fun markChapterForReader(html: String, itemPath: String): String {
        val result = ASIDE_OPEN_RE.replace(html) { m ->
            "<aside data-fnhide${m.groupValues[1]}>"
        }
        val hidden = hashSetOf("footnote", "note", "endnote", "rearnote")
        val out = StringBuilder()
        var cursor = 0
        for (m in ETYPE_TAG_RE.findAll(result)) {
            val tag = m.groupValues[2]
            // Tags without an epub:type attribute are left alone.
            val etype = ETYPE_ATTR_RE.find(tag)?.groupValues?.get(1)?.trim()?.lowercase() ?: continue
            val tokens = WS_SPLIT_RE.split(etype).filter { it.isNotEmpty() }
            if (tokens.isEmpty()) continue
            for (t in tokens) {
                if (t in hidden) {
                    if (!tag.contains("data-fnhide")) {
                        // Text from the cursor up to the tag is copied unchanged; the tag is then
                        // rebuilt with the marker after its name, e.g. <section
                        // epub:type="footnote"> becomes <section data-fnhide
                        // epub:type="footnote">.
                        out.append(result, cursor, m.range.first)
                        out.append('<').append(m.groupValues[1])
                            .append(" data-fnhide").append(tag).append('>')
                        cursor = m.range.last + 1
                    }
                    // Stopping at the first hidden token rewrites each tag at most once.
                    break
                }
            }
        }
        out.append(result, cursor, result.length)
        return out.toString()
    }

    fun pageFromContentLeft(contentLeftPx: Double, pageWidthPx: Double, marginLeftPx: Double): Int =
        if (pageWidthPx <= 0) {
            0
        } else {
            val p = ((contentLeftPx - marginLeftPx) / pageWidthPx).toInt()
            if (p in 0..Int.MAX_VALUE) p else 0
        }

    private val STYLE_BLOCK_RE = Regex("""(?is)<style\b[^>]*>(.*?)</style\s*>""")
    private val STYLE_ATTR_RE = Regex("""(?is)\bstyle\s*=\s*(?:"([^"]*)"|'([^']*)')""")
    private val FONT_FAMILY_RE = Regex("""(?i)font-family\s*:\s*([^;}]+)""")
    private val IMPORTANT_RE = Regex("""(?i)\s*!important\s*""")
    private val GENERIC_FONTS = setOf(
        "serif", "sans-serif", "monospace", "cursive", "fantasy", "system-ui",
        "inherit", "initial", "unset", "revert", "default",
        "ui-serif", "ui-sans-serif", "ui-monospace", "math", "emoji", "fangsong",
    )
    private val FONT_NAME_RE = Regex("""^[\p{L}\p{N} ._\-]+$""")

    /**
     * 从 HTML 的 <style> 块、style 属性以及 cssTexts 中提取书籍自带字体名
     * （去引号、跳过通用族名/非法名），顺序去重，最多 24 个。仅识别名字，不抓取任何字体文件。
     */
    fun bookFontFamilies(html: String, cssTexts: List<String>): List<String> {
        // This source order (style blocks, then style attributes, then cssTexts) decides the order
        // of the result.
        val sources = ArrayList<String>(cssTexts.size + 4)
        for (m in STYLE_BLOCK_RE.findAll(html)) sources.add(m.groupValues[1])
        for (m in STYLE_ATTR_RE.findAll(html)) {
            val v = if (m.groupValues[1].isNotEmpty()) m.groupValues[1] else m.groupValues[2]
            sources.add(v)
        }
        sources.addAll(cssTexts)
        val out = LinkedHashSet<String>()
        for (src in sources) {
            for (fm in FONT_FAMILY_RE.findAll(src)) {
                // "Foo !important" becomes "Foo" before the list is split on commas.
                val list = fm.groupValues[1].replace(IMPORTANT_RE, "")
                for (raw in list.split(',')) {
                    // For "'Noto Serif', serif", the name Noto Serif is kept and serif is then
                    // dropped as a generic family.
                    val name = raw.trim().trim('\'', '"').trim()
                    if (name.isEmpty() || name.length > 64) continue
                    // __Custom is the default stack head used by prependFontFamily, so an injected
                    // name is not collected back as a book font.
                    if (name.equals("__Custom", ignoreCase = true)) continue
                    if (name.lowercase() in GENERIC_FONTS) continue
                    // Names with quotes, parentheses or other symbols, such as var(--x), fail this
                    // pattern and are skipped.
                    if (!FONT_NAME_RE.matches(name)) continue
                    out.add(name)
                    if (out.size >= 24) return out.toList()
                }
            }
        }
        return out.toList()
    }

    /**
     * 拼 CSS font-family：custom（非空时）→ 书籍自带字体（最多 24 个，加引号并转义）
     * → Noto CJK 兜底 → tailFamily。
     */
    fun fontStackCss(custom: String?, bookFonts: List<String>, tailFamily: String = "sans-serif"): String {
        val parts = ArrayList<String>(bookFonts.size + 3)
        // The custom family is added unquoted, exactly as given.
        if (!custom.isNullOrBlank()) parts.add(custom)
        for (f in bookFonts.take(24)) {
            // Backslashes are escaped before quotes so the backslashes added for quotes are not
            // doubled: O'Neil becomes 'O\'Neil'.
            parts.add("'" + f.replace("\\", "\\\\").replace("'", "\\'") + "'")
        }
        // For example, a null custom, ["Foo"] and "serif" give 'Foo','Noto Serif CJK SC',serif.
        val tailCjk = if (tailFamily == "serif") "'Noto Serif CJK SC'" else "'Noto Sans CJK SC'"
        parts.add(tailCjk)
        parts.add(tailFamily)
        return parts.joinToString(",")
    }

    private val FONT_FACE_BLOCK_RE = Regex("""(?is)@font-face\s*\{[^}]*\}""")
    private val CSS_COMMENT_RE = Regex("""(?s)/\*.*?\*/""")
    private val FONT_FAMILY_DECL_RE = Regex("""(?i)(font-family\s*:\s*)([^;}]+)""")
    private val CSS_INHERIT_RE = Regex("""(?i)^(inherit|initial|unset|revert|revert-layer)\b""")

    /**
     * 把栈头字体"前缀"到书籍 CSS 的 font-family 声明（不替换，保留书籍字体作兜底）。
     * 跳过 @font-face 块与注释；跳过已含栈头族名或以继承类关键字开头的声明。
     */
    fun prependFontFamily(css: String, stack: String = "'__Custom'"): String {
        if (css.isBlank() || stack.isBlank()) return css
        // 栈头名，用来判断某条 font-family 是否已经包含它（已含则不必再加）
        val needle = stack.substringBefore(',').trim().replace("'", "").trim()

        // 1) 先收集要跳过的范围：@font-face 块和 CSS 注释
        val ranges = ArrayList<IntRange>()
        for (m in FONT_FACE_BLOCK_RE.findAll(css)) ranges.add(m.range)
        for (m in CSS_COMMENT_RE.findAll(css)) ranges.add(m.range)

        // 2) 遍历所有 font-family 声明，跳过：已含栈头、纯继承/初始值、落在 @font-face/注释内的
        val out = StringBuilder(css.length + 64)
        var cursor = 0
        var changed = false
        for (m in FONT_FAMILY_DECL_RE.findAll(css)) {
            val start = m.range.first
            // A declaration is skipped when it starts inside an @font-face block or a comment.
            if (ranges.any { start <= it.last && it.first <= start }) continue
            val value = m.groupValues[2]
            val v = value.trim()
            // 已包含 needle（忽略大小写），或纯继承/初始值 → 跳过
            if ((needle.isNotEmpty() && v.contains(needle, ignoreCase = true)) ||
                CSS_INHERIT_RE.containsMatchIn(v)
            ) continue

            // 3) 在值前插入 stack + ","，保留书籍原值作兜底
            out.append(css, cursor, start)
            // For example, "p{font-family: Georgia}" becomes "p{font-family: '__Custom',Georgia}".
            out.append(m.groupValues[1]).append(stack).append(',').append(value)
            cursor = m.range.last + 1
            changed = true
        }
        // When no declaration changed, the original string is returned and the builder is
        // discarded.
        if (!changed) return css
        out.append(css, cursor, css.length)
        return out.toString()
    }

    private val STYLE_TAG_RE = Regex("""(?is)(<style\b[^>]*>)(.*?)(</style\s*>)""")
    private val STYLE_ATTR_VAL_RE = Regex("""(?is)(\bstyle\s*=\s*)(\"[^\"]*\"|'[^']*')""")

    /**
     * 把 stack 前缀到 HTML 中所有 <style> 块与行内 style= 的 font-family 声明，保留书籍字体作兜底。
     * stack 如 `'__Custom'` 或 `__Custom,sans-serif`（前缀可选引号）。
     */
    fun prependFontFamilyInHtml(html: String, stack: String): String {
        if (html.isBlank() || stack.isBlank()) return html
        var s = html

        // Only the inner CSS is rewritten; the opening and closing style tags are kept verbatim.
        s = s.replace(STYLE_TAG_RE) { m ->
            m.groupValues[1] +
                prependFontFamily(m.groupValues[2], stack) +
                m.groupValues[3]
        }
        s = s.replace(STYLE_ATTR_VAL_RE) { m ->
            val q = m.groupValues[2][0].toString()
            // The first character is the attribute's quote, so both ends are cut off to get the
            // bare CSS value.
            val v = m.groupValues[2].substring(1, m.groupValues[2].length - 1)
            // stack 里的引号换成与属性引号不同的一种，免得提前闭合属性
            val st = if (q == "'") stack.replace('\'', '"') else stack.replace('"', '\'')
            m.groupValues[1] + q + prependFontFamily(v, st) + q
        }
        return s
    }
}
