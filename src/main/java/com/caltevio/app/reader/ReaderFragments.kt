/*
 * Prepares EPUB page HTML for the reader: it extracts the body or a single id'd element, collects
 * the text of stylesheets linked inside the archive, wraps search hits in mark tags and picks the
 * table-of-contents entry for a position. Search highlighting is a two-step flow: markSrchText
 * inserts the marks, optionally numbered with data-srch-ord, and anchorMarkAt then flags one of
 * them with data-srch-hit. The regexes are compiled once. TAG_PAIR_CACHE is the only mutable
 * shared state, and it is guarded by synchronized.
 */
package com.caltevio.app.reader

import com.caltevio.app.epub.EpubArchive
import com.caltevio.app.util.Logx
import com.caltevio.app.util.ZipPaths

/**
 * 阅读器的片段计算与样式收集：
 *
 * - [extractFragHtml]：按 `#id` 抠出目标元素的完整标签块（平衡同名标签）；
 * - [linkedCssTexts]：收集页面 `<link rel="stylesheet">` 引用的归档内 CSS 文本；
 * - 搜索命中标记 `<mark class="__srch">`（[markSrchText]/[anchorMarkAt]/[anchorFirstMark]）；
 * - 正文抽取与目录章节定位（[extractBodyHtml]/[currentTocIndex]）。
 */
object ReaderFragments {
    private const val TAG = "ReaderFragments"

    /** 目录一项的定位信息。 */
    data class TocItem(val ord: Int, val spineIndex: Int, val frag: String)

    /**
     * Each match is either a whole tag up to its '>' or a run of text without '<'; markSrchText
     * treats these as its tokens.
     */
    private val SEG_RE = Regex("<[^>]*>|[^<]+")
    /**
     * Non-greedy, so the content stops at the first closing body tag; (?is) makes it
     * case-insensitive and lets the dot cross newlines.
     */
    private val BODY_RE = Regex("(?is)<body[^>]*>(.*?)</body>")
    private val SCRIPT_RE = Regex("(?is)<script[\\s\\S]*?</script>")
    private val LINK_TAG_RE = Regex("(?is)<link\\b[^>]*>")
    /**
     * The value stops at a quote, '>' or whitespace, so rel="stylesheet alternate" captures only
     * "stylesheet".
     */
    private val REL_RE = Regex("(?i)\\brel\\s*=\\s*[\"']?([^\"'>\\s]+)")
    private val HREF_RE = Regex("(?i)\\bhref\\s*=\\s*[\"']?([^\"'>\\s]+)")
    /**
     * Comments and doctypes have no name match, and markSrchText treats the resulting empty name
     * as a block boundary.
     */
    private val TAG_NAME_RE = Regex("^</?([a-zA-Z][a-zA-Z0-9]*)")
    private val ENTITY_RE = Regex("&(?:#[xX]?[0-9a-fA-F]+|[a-zA-Z][a-zA-Z0-9]*);")

    // ---- 片段与 CSS ----

    private val TAG_PAIR_CACHE = HashMap<String, Pair<Regex, Regex>>()
    /**
     * extractFragHtml returns only the opening tag for these names, since they have no closing tag
     * to balance.
     */
    private val VOID_TAGS = setOf("img", "br", "hr", "meta", "link", "input", "source")
    // ---- 搜索命中标记 <mark class="__srch"> ----
    private const val MARK_OPEN = "<mark class=\"__srch\">"
    private const val MARK_CLOSE = "</mark>"

    // 本模块 mark 开标签的公共前缀（不含结尾 `>`），额外属性插在它之后。
    private const val MARK_PREFIX = "<mark class=\"__srch\""
    /**
     * Group 1 holds any attributes after the class, which anchorMarkAt searches for data-srch-ord
     * and data-srch-hit.
     */
    private val MARK_TAG_RE = Regex("<mark class=\"__srch\"([^>]*)>")
    private val SRCH_ORD_RE = Regex("data-srch-ord=\"(\\d+)\"")

    /** 单次最多标记的命中数。 */
    private const val MAX_MARKS = 2000

    /** 一段需要追加 mark 的纯文字片段（pi=原文 token 下标，[start,end)）。ord 非空表示这是该命中的首个片段。 */
    private data class Piece(val pi: Int, val start: Int, val end: Int, val ord: Int?)

    /**
     * 把正文切成"文字/标签"token，用文字拼出折叠空白后的视图，并记下每个字符对应的原 token 坐标，
     * 在视图上用 re 找出每个命中跨度，再把命中映射回同一 token 内的连续片段，
     * 只在命中文字外包裹 mark，原标签与其余文字原样保留——因此跨标签的命中也能标记。
     *
     * [withOrdinal]：在每个命中首个 mark 的开标签上追加 `data-srch-ord="i"`，
     * 供 [anchorMarkAt] 按命中序号定位。
     */
    fun markSrchText(inner: String, re: Regex, withOrdinal: Boolean = false): String {
        // 1) 切成标签/文字序列
        val segs = SEG_RE.findAll(inner).toList()
        if (segs.isEmpty()) return inner
        // 2) 构建折叠空白视图 fullS + 每个字符 -> (片段下标, 片段内偏移)
        val fullS = StringBuilder()
        /**
         * fpi and foff run parallel to fullS; -1 marks a synthetic space that has no source
         * character.
         */
        val fpi = ArrayList<Int>()
        val foff = ArrayList<Int>()
        /**
         * sp is true while the view ends in a space, so any run of breaks collapses to one space,
         * and no space is ever added at the start.
         */
        var sp = false
        for ((pi, seg) in segs.withIndex()) {
            if (seg.value.startsWith("<")) {
                val tag = TAG_NAME_RE.find(seg.value)?.groupValues?.get(1)?.lowercase().orEmpty()
                // Non-inline tags act as word breaks, so "<p>a</p><p>b</p>" gives the view "a b",
                // while inline tags add nothing and a word split by them stays whole.
                if ((tag.isEmpty() || !ReaderHtml.isInlineTag(tag)) && !sp && fullS.isNotEmpty()) {
                    fullS.append(' '); fpi.add(-1); foff.add(-1); sp = true
                }
                continue
            }
            var entEnd = 0
            for (ci in seg.value.indices) {
                if (ci < entEnd) continue
                // 实体在视图里只占一个（解码后的）字符，mark 不会插进实体中间
                entEnd = ci + unitLen(seg.value, ci)
                // A multi-character entity is decoded. If it does not decode to exactly one
                // character it becomes a collapsed space, so it can never fall inside a piece.
                val c = if (entEnd == ci + 1) seg.value[ci]
                else ReaderHtml.extractVisibleText(seg.value.substring(ci, entEnd)).singleOrNull() ?: ' '
                if (c.isWhitespace() || c == '\u00A0') {
                    if (!sp && fullS.isNotEmpty()) { fullS.append(' '); fpi.add(-1); foff.add(-1); sp = true }
                } else { fullS.append(c); fpi.add(pi); foff.add(ci); sp = false }
            }
        }
        // 去掉首尾空格（其映射均为 -1，不影响命中映射）
        while (fullS.isNotEmpty() && fullS[0] == ' ') { fullS.deleteCharAt(0); fpi.removeAt(0); foff.removeAt(0) }
        while (fullS.isNotEmpty() && fullS[fullS.length - 1] == ' ') {
            fullS.deleteCharAt(fullS.length - 1); fpi.removeAt(fpi.size - 1); foff.removeAt(foff.size - 1)
        }
        val flat = fullS.toString()
        if (flat.isEmpty()) return inner

        // 3) 在视图上用 re 找出每个命中跨度，再把映射合并成连续片段
        val ranges = re.findAll(flat).map { it.range }.filter { !it.isEmpty() }.take(MAX_MARKS).toList()
        if (ranges.isEmpty()) return inner
        val pieces = ArrayList<Piece>()
        for ((ri, r) in ranges.withIndex()) {
            var j = r.first
            var first = true
            while (j <= r.last) {
                val pi0 = fpi[j]
                if (pi0 < 0) { j++; continue } // 跳过合成空格
                val s0 = foff[j]
                // unitLen advances past a whole entity, so a match on "&" decoded from "&amp;"
                // wraps all five source characters.
                var e0 = s0 + unitLen(segs[pi0].value, s0); j++
                while (j <= r.last && fpi[j] == pi0 && foff[j] == e0) { e0 += unitLen(segs[pi0].value, e0); j++ } // 同一 token 内连续字符
                pieces.add(Piece(pi0, s0, e0, if (first) ri else null)) // 仅命中首个片段携带 ordinal
                first = false
            }
        }
        /**
         * Pieces can still be empty when a match covered only synthetic spaces.
         */
        if (pieces.isEmpty()) return inner

        // 4) 按 token 分组，在命中文字外插入 mark 标签，其余内容原样保留；
        //    withOrdinal 时把命中序号写进首个片段的开标签。
        val tokens = segs.map { it.value }.toMutableList()
        val byTok = LinkedHashMap<Int, MutableList<Piece>>()
        for (pc in pieces) byTok.getOrPut(pc.pi) { ArrayList() }.add(pc)
        for ((pi, list) in byTok) {
            val sb = StringBuilder(tokens[pi])
            // Pieces are inserted from right to left so that lower offsets in the same token stay
            // valid.
            for (pc in list.sortedByDescending { it.start }) { // 逆序插入，避免 <mark> 偏移互相干扰
                val open = if (withOrdinal && pc.ord != null)
                    "$MARK_PREFIX data-srch-ord=\"${pc.ord}\">"
                else MARK_OPEN
                // The close tag goes in first, because inserting the open tag at start would shift
                // the end offset.
                sb.insert(pc.end, MARK_CLOSE)
                sb.insert(pc.start, open)
            }
            tokens[pi] = sb.toString()
        }
        return tokens.joinToString("")
    }

    /** 文字 token 在 off 处一个视图字符的原文长度：实体整段，否则 1。 */
    private fun unitLen(tok: String, off: Int) = ENTITY_RE.matchAt(tok, off)?.value?.length ?: 1

    /**
     * 给选中的 `<mark>` 开标签加上 `data-srch-hit`。
     *
     * 优先选 `data-srch-ord` 等于 [ordinal] 的 mark；没有则按出现顺序取第 [ordinal] 个，
     * 越界时取最后一个。选中的 mark 已带 `data-srch-hit` 时原样返回。
     */
    fun anchorMarkAt(inner: String, ordinal: Int): String {
        val marks = MARK_TAG_RE.findAll(inner).toList()
        if (marks.isEmpty()) return inner
        // 首选：data-srch-ord 与期望 ordinal 相同的 mark
        val matched = marks.firstOrNull { m ->
            SRCH_ORD_RE.find(m.groupValues[1])?.groupValues?.get(1)?.toIntOrNull() == ordinal
        }
        // 回退：按出现顺序取第 N 个，越界则取最后一个。
        val m = matched ?: marks.getOrNull(ordinal) ?: marks.last()
        // A mark that already carries the flag is left alone, so calling this again returns the
        // same text.
        if (m.groupValues[1].contains("data-srch-hit")) return inner
        // The attribute goes straight after the class attribute. For example, <mark class="__srch"
        // data-srch-ord="3"> becomes <mark class="__srch" data-srch-hit data-srch-ord="3">.
        val anchor = m.range.first + MARK_PREFIX.length
        return inner.substring(0, anchor) + " data-srch-hit" + inner.substring(anchor)
    }

    /** anchor 第一个命中。 */
    fun anchorFirstMark(inner: String): String = anchorMarkAt(inner, 0)

    /** 取 `<body>` 内容并抹去 `<script>`；找不到 body 时原样返回。 */
    fun extractBodyHtml(html: String): String {
        // When no body is found, the whole input is returned and its scripts are not removed.
        val m = BODY_RE.find(html)
        val body = m?.groupValues?.get(1) ?: return html
        return SCRIPT_RE.replace(body, "")
    }

    /**
     * 抠出第一个带 `id="frag"` 的标签块，按同名标签的嵌套深度找到与之匹配的闭合标签。
     * 对空标签（如 `<img id>`）只取标签本身；找不到闭合标签时最多截取到开标签后 20000 个字符。
     */
    fun extractFragHtml(html: String, frag: String): String? {
        // Group 2 captures the opening quote, or nothing, and the backreference requires the same
        // closing quote; frag is escaped so it matches literally.
        val openRe = Regex("(?is)<([a-zA-Z][a-zA-Z0-9]*)\\b[^>]*\\bid\\s*=\\s*([\"']?)" +
            Regex.escape(frag) + "\\2[^>]*>")
        val open = openRe.find(html) ?: return null
        val tag = open.groupValues[1].lowercase()
        if (tag in VOID_TAGS) return open.value
        // The object is shared, so cache access is synchronized.
        val (openAny, closeAny) = synchronized(TAG_PAIR_CACHE) {
            TAG_PAIR_CACHE.getOrPut(tag) {
                // The [\s>] after the name stops "<p" from matching "<pre".
                Regex("(?is)<$tag[\\s>]") to Regex("(?is)</$tag\\s*>")
            }
        }
        // depth counts same-name opens that are still unclosed. In <div id="x"><div>a</div></div>,
        // the inner open raises depth to 1, the first close lowers it to 0, and the second close
        // ends the block.
        var depth = 0
        var pos = open.range.last
        var end = -1
        while (pos + 1 < html.length) {
            val no = openAny.find(html, pos + 1)
            // With no further close tag the loop stops and end stays -1.
            val nc = closeAny.find(html, pos + 1) ?: break
            if (no != null && no.range.first < nc.range.first) { depth++; pos = no.range.last }
            else if (depth == 0) { end = nc.range.last + 1; break }
            else { depth--; pos = nc.range.last }
        }
        // Unbalanced markup falls back to a fixed-length slice that starts at the opening tag.
        if (end < 0) return html.substring(open.range.first, minOf(html.length, open.range.last + 20_000))
        return html.substring(open.range.first, end)
    }

    /**
     * 当前位置对应的目录下标：优先同一 spine 且 frag 相同的条目，其次同一 spine 且 ord 为
     * [activeOrd] 的条目，最后是该 spine 的第一个条目；都没有时返回 -1。
     */
    fun currentTocIndex(toc: List<TocItem>, spineIndex: Int, curFrag: String, activeOrd: Int): Int {
        if (toc.isEmpty()) return -1
        if (curFrag.isNotEmpty()) {
            val exact = toc.indexOfFirst { it.spineIndex == spineIndex && it.frag == curFrag }
            if (exact >= 0) return exact
        }
        if (activeOrd >= 0) {
            val byOrd = toc.indexOfFirst { it.ord == activeOrd && it.spineIndex == spineIndex }
            if (byOrd >= 0) return byOrd
        }
        // This is -1 when no entry shares the spine index.
        return toc.indexOfFirst { it.spineIndex == spineIndex }
    }

    /** 收集页面 `<link rel="stylesheet">` 引用的归档内 CSS 文本（最多 8 个，跳过 http/https 链接）。 */
    fun linkedCssTexts(arch: EpubArchive, itemPath: String, html: String): List<String> {
        // Without any "<link" text the tag scan is skipped.
        if (!html.contains("<link", ignoreCase = true)) return emptyList()
        // The directory is empty for items at the archive root, so hrefs resolve from the root.
        val dir = itemPath.substringBeforeLast('/', "")
        val out = ArrayList<String>()
        for (tag in LINK_TAG_RE.findAll(html)) {
            // Only stylesheets that were read successfully count toward the limit of eight.
            if (out.size >= 8) break
            val t = tag.value
            val rel = REL_RE.find(t)?.groupValues?.get(1)?.lowercase().orEmpty()
            if (!rel.contains("stylesheet")) continue
            val href = HREF_RE.find(t)?.groupValues?.get(1) ?: continue
            if (href.startsWith("http:", true) || href.startsWith("https:", true)) continue
            // The #fragment is removed before the href is resolved against the item's directory.
            val path = ZipPaths.join(dir, ZipPaths.decode(href.substringBefore('#')))
            // A failed read is logged and skipped, and the remaining links are still tried.
            val bytes = try { arch.entryBytes(path) } catch (e: Exception) {
                Logx.w(TAG, "外链 CSS 读取失败: $path", e); null
            } ?: continue
            // The charset is chosen from the bytes themselves.
            out.add(String(bytes, ZipPaths.detectCharset(bytes)))
        }
        return out
    }
}
