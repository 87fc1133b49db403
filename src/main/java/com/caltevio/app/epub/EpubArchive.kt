/*
 * Opens an EPUB zip file, serves entry bytes through one lock-guarded LRU cache, and parses the
 * package into an EpubBook. parseBook reads META-INF/container.xml through opfPath to find the OPF
 * path, then parseOpf makes one pull-parser pass that collects metadata, manifest items and spine
 * idrefs. It then resolves the spine to XHTML/HTML documents and picks a cover through three
 * fallbacks. It finds navigation documents and removes them from the spine, and builds the table
 * of contents from the nav document or, if there is none, the NCX. After close, every entry lookup
 * returns null.
 */
package com.caltevio.app.epub

import com.caltevio.app.util.Logx
import com.caltevio.app.util.ZipPaths
import java.io.ByteArrayInputStream
import java.io.Closeable
import java.io.File
import java.io.InputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

/**
 * 把一个 EPUB（zip）打开并解析出 OPF 书籍结构。
 */
class EpubArchive(file: File) : Closeable {

    /**
     * Opened in the constructor and closed only by close(); every read goes through it while lock
     * is held.
     */
    private val zip = ZipFile(file)
    /**
     * Guards zip reads, bytesCache, cacheBytes and the closed flag, so cache bookkeeping and zip
     * access never interleave.
     */
    private val lock = Any()

    @Volatile
    private var closed = false

    /**
     * Case-insensitive fallback index, built on the first lookup that misses an exact name. If two
     * entry names differ only by case, the one enumerated last wins.
     */
    private val lowerIndex: Map<String, ZipEntry> by lazy {
        val m = HashMap<String, ZipEntry>()
        val en = zip.entries()
        while (en.hasMoreElements()) {
            val e = en.nextElement()
            m[e.name.lowercase()] = e
        }
        m
    }

    // 按字节上限的 LRU：最近访问的条目留在缓存，超上限从最久未访问的开始淘汰
    private val bytesCache = LinkedHashMap<String, ByteArray>(16, 0.75f, true)
    /**
     * Running total of the array sizes held in bytesCache. Every insert and eviction must adjust
     * it, or the eviction loop stops at the wrong point.
     */
    private var cacheBytes = 0L

    /**
     * Repeated calls do nothing. Exceptions from closing the zip are logged, not thrown.
     */
    override fun close() {
        synchronized(lock) {
            if (closed) return
            closed = true
            bytesCache.clear()
            cacheBytes = 0
            try {
                zip.close()
            } catch (e: Exception) {
                Logx.w(TAG, "", e)
            }
        }
    }

    /** 原始文件字节（路径大小写不一致时回退到忽略大小写匹配）。 */
    fun entryBytes(entryPath: String): ByteArray? {
        // The normalized path, not the matched entry name, is the cache key, so two spellings of
        // the same entry that differ in case are cached separately.
        val path = ZipPaths.normalize(entryPath)
        synchronized(lock) {
            if (closed) return null
            val entry = findEntryLocked(path) ?: return null
            return bytesLocked(path, entry)
        }
    }

    /** 原始文件流；小条目经字节缓存返回内存流，大条目直接返回解压流。 */
    fun entryStream(entryPath: String): InputStream? {
        val path = ZipPaths.normalize(entryPath)
        synchronized(lock) {
            if (closed) return null
            val entry = findEntryLocked(path) ?: return null
            // ZipEntry.size is -1 when unknown, and this range excludes it. Entries of unknown
            // size and entries over 512 KB (for example, a 600 KB image) are streamed straight
            // from the zip, uncached.
            if (entry.size in 0..MAX_SINGLE_ENTRY.toLong()) {
                return bytesLocked(path, entry)?.let(::ByteArrayInputStream)
            }
            return try {
                // The caller reads this stream outside the lock and should finish before close(),
                // since closing a ZipFile also closes the streams it opened.
                zip.getInputStream(entry)
            } catch (e: Exception) {
                Logx.w(TAG, "打开条目流失败: $path", e)
                null
            }
        }
    }

    /**
     * Tries the exact name first and falls back to the lowercased index only on a miss.
     */
    private fun findEntryLocked(path: String): ZipEntry? =
        zip.getEntry(path) ?: lowerIndex[path.lowercase()]

    /** 在持锁上下文中读取并缓存条目字节。 */
    private fun bytesLocked(key: String, entry: ZipEntry): ByteArray? {
        // bytesCache is access-ordered, so a hit also moves the key to the most-recently-used end.
        bytesCache[key]?.let { return it }
        val b = try {
            zip.getInputStream(entry).use { it.readBytes() }
        } catch (e: Exception) {
            Logx.w(TAG, key, e)
            return null
        }
        // entryBytes does no size check, so larger entries can arrive here. They are returned to
        // the caller but never cached.
        if (b.size <= MAX_SINGLE_ENTRY) {
            bytesCache[key] = b
            cacheBytes += b.size
            // 超上限逐出最旧项（最近访问的留下）
            while (cacheBytes > MAX_CACHE_BYTES && bytesCache.isNotEmpty()) {
                // In an access-ordered LinkedHashMap, iteration starts from the least recently
                // accessed entry.
                val eldest = bytesCache.entries.iterator()
                cacheBytes -= eldest.next().value.size.toLong()
                eldest.remove()
            }
        }
        return b
    }

    /** 解析 META-INF/container.xml 得到 OPF 路径。 */
    fun opfPath(): String? {
        val data = entryBytes("META-INF/container.xml") ?: return null
        ByteArrayInputStream(data).use { input ->
            val parser = newParser(input) ?: return null
            while (nextEvent(parser)) {
                // The first rootfile element with a non-blank full-path attribute decides the
                // result; later rootfiles are ignored.
                if (parser.eventType == XmlPullParser.START_TAG && localName(parser) == "rootfile") {
                    val p = parser.attr("full-path")
                    if (!p.isNullOrBlank()) return ZipPaths.decode(p)
                }
            }
            return null
        }
    }

    fun parseBook(): EpubBook? {
        val opfPath = opfPath() ?: return null
        // Example: "OEBPS/content.opf" gives opfDir "OEBPS", and "content.opf" gives "". Manifest
        // hrefs are later joined onto this directory.
        val opfDir = if (opfPath.contains('/')) opfPath.substringBeforeLast('/') else ""
        val data = entryBytes(opfPath) ?: return null
        ByteArrayInputStream(data).use { input ->
            val parser = newParser(input) ?: return null
            return parseOpf(parser, opfDir)
        }
    }

    /**
     * A single event pass with inMetadata, inManifest and inSpine flags. localName strips
     * prefixes, so dc:title matches "title".
     */
    private fun parseOpf(parser: XmlPullParser, opfDir: String): EpubBook {
        val manifest = HashMap<String, EpubItem>()
        val spineIdRefs = ArrayList<String>()

        var title = ""
        var creator: String? = null
        var language: String? = null
        var publisher: String? = null
        var inMetadata = false
        var inManifest = false
        var inSpine = false
        var textField: String? = null
        var coverId: String? = null

        while (nextEvent(parser)) {
            when (parser.eventType) {
                XmlPullParser.START_TAG -> when (localName(parser)) {
                    "metadata" -> inMetadata = true
                    "manifest" -> inManifest = true
                    "spine" -> inSpine = true
                    "item" -> if (inManifest) {
                        // This continue jumps to the next parser event, so an item without an id
                        // is skipped. A duplicate id overwrites the earlier item.
                        val id = parser.attr("id") ?: continue
                        manifest[id] = EpubItem(
                            id = id,
                            href = parser.attr("href") ?: "",
                            mediaType = parser.attr("media-type") ?: "",
                            properties = parser.attr("properties")
                        )
                    }
                    "itemref" -> if (inSpine) parser.attr("idref")?.let { spineIdRefs.add(it) }
                    "meta" -> if (inMetadata) {
                        // Reads the <meta name="cover" content="id"> form; the content value is
                        // looked up in the manifest later as the second cover fallback.
                        val name = parser.attr("name")
                        if (name != null && name.equals("cover", ignoreCase = true)) {
                            coverId = parser.attr("content")
                        }
                    }
                    "title", "creator", "publisher", "language" -> if (inMetadata) {
                        // Text events are captured until the matching end tag. Each non-empty
                        // chunk overwrites the field, so with several creator elements the last
                        // one wins.
                        textField = localName(parser)
                    }
                }
                XmlPullParser.TEXT -> if (textField != null) {
                    val txt = parser.text?.trim().orEmpty()
                    if (txt.isNotEmpty()) when (textField) {
                        "title" -> title = txt
                        "creator" -> creator = txt
                        "publisher" -> publisher = txt
                        "language" -> language = txt
                    }
                }
                XmlPullParser.END_TAG -> when (localName(parser)) {
                    "metadata" -> inMetadata = false
                    "manifest" -> inManifest = false
                    "spine" -> inSpine = false
                    "title", "creator", "publisher", "language" -> textField = null
                }
            }
        }

        // Keeps itemref order. Idrefs missing from the manifest and non-HTML media types are
        // dropped. href stays raw, while path is resolved against opfDir.
        val spine = ArrayList<EpubSpineItem>()
        for (idref in spineIdRefs) {
            val item = manifest[idref] ?: continue
            if (item.mediaType.contains("application/xhtml+xml") || item.mediaType == "text/html") {
                spine.add(EpubSpineItem(idref, item.href, ZipPaths.join(opfDir, ZipPaths.decode(item.href))))
            }
        }

        // Cover precedence: a properties value containing cover-image, then the meta cover id,
        // then an id or href naming heuristic. manifest is a HashMap, so when several items match,
        // "first" does not follow document order.
        var coverItem: EpubItem? = manifest.values.firstOrNull {
            it.properties?.split(WS_SPLIT_RE)?.contains("cover-image") == true && it.mediaType.startsWith("image/")
        }
        if (coverItem == null) {
            coverItem = coverId?.let { manifest[it] }?.takeIf { it.mediaType.startsWith("image/") }
        }
        if (coverItem == null) {
            coverItem = manifest.values.firstOrNull {
                it.mediaType.startsWith("image/") &&
                    (it.id.equals("cover-image", true) || it.id.equals("cover", true) || it.href.contains("cover", true))
            }
        }

        // Items marked with the nav property. The same HashMap ordering decides which one becomes
        // navPath.
        val navItems = manifest.values.filter {
            it.properties?.split(WS_SPLIT_RE)?.contains("nav") == true && (it.mediaType.contains("application/xhtml+xml") || it.mediaType == "text/html")
        }
        val navPath = navItems.firstOrNull()
            ?.let { ZipPaths.join(opfDir, ZipPaths.decode(it.href)) }

        val contentPaths = LinkedHashSet<String>()
        for (item in navItems) contentPaths.add(ZipPaths.join(opfDir, ZipPaths.decode(item.href)))

        // Used only when no manifest item carries the nav property. Spine documents whose file
        // name matches NAV_NAME_RE and has an HTML extension are checked by content.
        if (contentPaths.isEmpty()) {
            for (item in spine) {
                val baseName = item.href.substringAfterLast('/')
                if (NAV_NAME_RE.containsMatchIn(baseName) &&
                    (baseName.endsWith(".xhtml", true) || baseName.endsWith(".html", true) || baseName.endsWith(".htm", true)) &&
                    !contentPaths.contains(item.path)
                ) {
                    // Missing or unreadable entries count as not being navigation.
                    val isNav = entryStream(item.path)?.use { stream ->
                        try {
                            // Fills up to 8 KB in a loop, because read may return fewer bytes than
                            // asked for. A multibyte UTF-8 character cut at the boundary only
                            // garbles the end of the sample.
                            val buf = ByteArray(8192)
                            var len = 0
                            while (len < 8192) {
                                val r = stream.read(buf, len, 8192 - len)
                                if (r <= 0) break
                                len += r
                            }
                            if (len > 0) NAV_CONTENT_RE.containsMatchIn(String(buf, 0, len, Charsets.UTF_8)) else false
                        } catch (e: Exception) {
                            Logx.w(TAG, "" + item.path, e)
                            false
                        }
                    } ?: false
                    if (isNav) contentPaths.add(item.path)
                }
            }
        }

        // Navigation documents are removed from the reading order, so TOC spine indexes refer to
        // this filtered list, not to spine.
        val contentSpine = spine.filter { !contentPaths.contains(it.path) }
        val toc = parseToc(manifest, opfDir, contentSpine)
        val coverPath = coverItem?.let { ZipPaths.join(opfDir, ZipPaths.decode(it.href)) }
        return EpubBook(title, creator, language, publisher, opfDir, coverPath, contentSpine, toc, navPath, contentPaths)
    }

    /**
     * An unresolved TOC entry; path is relative to baseDir, the directory of the nav or NCX file
     * it came from.
     */
    private data class RawToc(
        val title: String,
        val path: String,
        val frag: String?,
        val level: Int,
        val baseDir: String
    )

    /**
     * Mutable holder filled while a navPoint is open; only nodes with both a title and a src
     * survive.
     */
    private class Node(val level: Int) {
        var title: String? = null
        var src: String? = null
        var frag: String? = null
    }

    private fun parseToc(
        manifest: Map<String, EpubItem>,
        opfDir: String,
        spine: List<EpubSpineItem>
    ): List<TocEntry> {
        // A nav document takes precedence over an NCX even when both exist.
        val nav = manifest.values.firstOrNull {
            it.properties?.split(WS_SPLIT_RE)?.contains("nav") == true && (it.mediaType.contains("application/xhtml+xml") || it.mediaType == "text/html")
        }
        val ncx = manifest.values.firstOrNull { it.mediaType == "application/x-dtbncx+xml" }
        val raw: List<RawToc> = when {
            nav != null -> {
                val path = ZipPaths.join(opfDir, ZipPaths.decode(nav.href))
                // substringBeforeLast with no '/' yields "", so a nav file at the archive root
                // resolves hrefs from the root.
                parseNav(entryBytes(path)?.let(::ByteArrayInputStream), path.substringBeforeLast('/', ""))
            }
            ncx != null -> {
                val path = ZipPaths.join(opfDir, ZipPaths.decode(ncx.href))
                parseNcx(entryBytes(path)?.let(::ByteArrayInputStream), path.substringBeforeLast('/', ""))
            }
            else -> emptyList()
        }
        val out = ArrayList<TocEntry>()
        for (r in raw) {
            // An entry is kept only if its resolved path is a content spine document and its title
            // is not blank. Several entries can share one spine index with different fragments.
            val p = ZipPaths.join(r.baseDir, r.path)
            val sp = spine.indexOfFirst { it.path == p }
            if (sp >= 0 && r.title.isNotBlank()) {
                out.add(TocEntry(r.title, p, r.frag, r.level, sp))
            }
        }
        return out
    }

    private fun parseNcx(input: InputStream?, baseDir: String): List<RawToc> {
        if (input == null) return emptyList()
        input.use {
            val parser = newParser(it) ?: return emptyList()
            val nodes = ArrayList<Node>()
            val stack = ArrayDeque<Node>()
            var inNavLabel = false

            try {
                while (nextEvent(parser)) {
                    when (parser.eventType) {
                        XmlPullParser.START_TAG -> when (localName(parser)) {
                            "navpoint" -> {
                                // The level is the nesting depth before the push, capped at 5, so
                                // a top-level navPoint gets 0.
                                val node = Node(stack.size.coerceAtMost(5))
                                stack.addLast(node)
                                // At most 3000 nodes are kept, but every navPoint is still pushed
                                // so that nesting stays balanced past the cap.
                                if (nodes.size < 3000) nodes.add(node)
                            }
                            "navlabel" -> inNavLabel = true
                            "text" -> if (inNavLabel && stack.isNotEmpty() && stack.last().title == null) {
                                // readText consumes everything up to and including </text>, so the
                                // main loop never sees that end tag.
                                val text = readText(parser)
                                if (stack.last().title == null) stack.last().title = text
                            }
                            "content" -> if (stack.isNotEmpty()) {
                                val src = parser.attr("src")
                                // Only the first content src of each navPoint counts. Example:
                                // "ch1.xhtml#s2" gives src "ch1.xhtml" and frag "s2"; only the
                                // path part is passed through ZipPaths.decode.
                                if (src != null && stack.last().src == null) {
                                    stack.last().src = ZipPaths.decode(src.substringBefore('#'))
                                    stack.last().frag = src.substringAfter('#', "").takeIf { it.isNotEmpty() }
                                }
                            }
                        }
                        XmlPullParser.END_TAG -> when (localName(parser)) {
                            "navlabel" -> inNavLabel = false
                            "navpoint" -> if (stack.isNotEmpty()) stack.removeLast()
                        }
                    }
                }
            } catch (e: Exception) {
                // Nodes collected before the failure are still returned.
                Logx.w(TAG, "NCX 解析中断，使用已解析部分", e)
            }
            // nodes is in start-tag order, so parents come before their children.
            return nodes.mapNotNull { node ->
                val title = node.title
                val src = node.src
                if (title != null && src != null) RawToc(title, src, node.frag, node.level, baseDir) else null
            }
        }
    }

    /** NAV：按顺序遍历事件收集条目，层级按嵌套深度估计（最多 5 级）。 */
    private fun parseNav(input: InputStream?, baseDir: String): List<RawToc> {
        if (input == null) return emptyList()
        input.use {
            val parser = newParser(it) ?: return emptyList()
            val out = ArrayList<RawToc>()
            // depth counts nested <nav> elements. Once a nav typed toc has been seen, later
            // untyped navs are ignored. Without one, the outermost nav is used. Untyped entries
            // collected before the typed toc appears are kept.
            var inToc = false
            var depth = 0
            var inTypedToc = false
            var sawTypedToc = false
            var listCount = 0
            var level = 0
            var aHref: String? = null
            try {
                while (nextEvent(parser)) {
                    when (parser.eventType) {
                        XmlPullParser.START_TAG -> when (localName(parser)) {
                            "nav" -> {
                                depth += 1
                                val type = parser.attr("epub:type") ?: parser.attr("type")
                                if (!inTypedToc) {
                                    if (type != null && type.split(WS_SPLIT_RE).contains("toc")) {
                                        listCount = 0
                                        inToc = true
                                        inTypedToc = true
                                        sawTypedToc = true
                                    } else if (depth == 1) {
                                        inToc = true
                                        listCount = 0
                                    }
                                }
                            }
                            "ol" -> if (inToc && !(!inTypedToc && sawTypedToc)) listCount++
                            "a" -> if (inToc && !(!inTypedToc && sawTypedToc) && listCount > 0) {
                                val href = parser.attr("href")
                                if (href != null) {
                                    // listCount counts the open <ol> elements, so a link inside
                                    // two nested lists gets level 1.
                                    level = (listCount - 1).coerceAtMost(5)
                                    aHref = href
                                }
                            }
                        }
                        XmlPullParser.END_TAG -> when (localName(parser)) {
                            "nav" -> {
                                // inTypedToc is cleared only when the closing nav is at depth 1.
                                if (inTypedToc && depth == 1) inTypedToc = false
                                // The pre-decrement makes the check see the depth after leaving
                                // this nav.
                                if (--depth == 0) inToc = false
                            }
                            "ol" -> if (inToc) listCount--
                            "a" -> aHref = null
                        }
                        // The first non-empty text chunk after an <a> becomes the title. Clearing
                        // aHref makes later text in the same link, such as a second span, be
                        // ignored.
                        XmlPullParser.TEXT -> if (aHref != null) {
                            val title = parser.text?.trim().orEmpty()
                            if (title.isNotEmpty() && out.size < 3000) {
                                val path = ZipPaths.decode(aHref.substringBefore('#'))
                                val frag = aHref.substringAfter('#', "").takeIf { it.isNotEmpty() }
                                out.add(RawToc(title, path, frag, level, baseDir))
                                aHref = null
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                Logx.w(TAG, "NAV 解析中断，使用已解析部分", e)
            }
            return out
        }
    }

    /** 收集 parser 从当前开始标签到与之配对的结束标签之间的全部文本，并去掉首尾空白。 */
    private fun readText(parser: XmlPullParser): String {
        val sb = StringBuilder()
        // Starts at 1 for the start tag the caller has already consumed; each nested start and end
        // tag adjusts it.
        var depth = 1
        while (depth > 0) {
            try {
                when (parser.next()) {
                    XmlPullParser.END_DOCUMENT -> break
                    XmlPullParser.START_TAG -> depth++
                    XmlPullParser.END_TAG -> depth--
                    XmlPullParser.TEXT -> sb.append(parser.text ?: "")
                }
            } catch (e: Exception) {
                Logx.w(TAG, "读取 navLabel 文本中断", e)
                break
            }
        }
        return sb.toString().trim()
    }

    /**
     * A new factory is made for each parser. Factories are not namespace-aware by default, so
     * names keep prefixes such as dc:title, which localName and attr handle. A null encoding lets
     * the parser detect it.
     */
    private fun newParser(input: InputStream?): XmlPullParser? {
        if (input == null) return null
        return try {
            val factory = XmlPullParserFactory.newInstance()
            factory.newPullParser().apply { setInput(input, null) }
        } catch (e: Exception) {
            Logx.w(TAG, "", e)
            null
        }
    }

    /**
     * Parse errors end the loop as if the document had ended, so callers keep whatever they have
     * collected.
     */
    private fun nextEvent(parser: XmlPullParser): Boolean = try {
        parser.next() != XmlPullParser.END_DOCUMENT
    } catch (e: Exception) {
        Logx.w(TAG, "XML 解析中断，按文档结束处理", e)
        false
    }

    /**
     * "dc:title" becomes "title", and a name without ':' is kept whole.
     */
    private fun localName(parser: XmlPullParser): String =
        parser.name?.substringAfter(':')?.lowercase() ?: ""

    /**
     * Compares the raw attribute name, including any prefix, without regard to case, and returns
     * the first match.
     */
    private fun XmlPullParser.attr(name: String): String? {
        for (i in 0 until attributeCount) {
            if (getAttributeName(i).equals(name, true)) return getAttributeValue(i)
        }
        return null
    }

    companion object {
        private const val TAG = "EpubArchive"
        // 单条目全文缓存上限：超过则每次重新解压。
        private const val MAX_SINGLE_ENTRY = 512 * 1024                // 512 KB / 条
        // 全包缓存总字节上限（按访问顺序逐出）
        private const val MAX_CACHE_BYTES = 4L * 1024 * 1024           // 4 MB / 包

        /**
         * Matches anywhere in the file name, so "chapter_toc.xhtml" and "navigation.html" both
         * qualify for the content check.
         */
        private val NAV_NAME_RE =
            Regex("""(?i)(toc|nav|contents|catalog)""")
        /**
         * Any one of the three matches decides it: an epub:type of toc, or a nav element with an
         * id of toc or nav, or a class containing toc or nav.
         */
        private val NAV_CONTENT_RE =
            Regex("""(?i)epub:type\s*=\s*["']toc["']|<nav[^>]*id\s*=\s*["'](toc|nav)["']|<nav[^>]*class\s*=\s*["'][^"']*(toc|nav)""")
        /**
         * Splits space-separated attribute values such as properties and epub:type.
         */
        private val WS_SPLIT_RE = Regex("""\s+""")
    }
}
