/*
 * Lets the user walk external storage and import EPUB files into the library, and closes at once
 * without all-files access. navigateTo changes currentDir and refills rows, which FileAdapter
 * reads. Tapping a row either navigates again or calls importEpub. Files picked through the system
 * chooser are resolved to a local File and take the same importEpub path. That path runs the
 * import on a worker thread and posts the outcome back to the UI thread.
 */
package com.caltevio.app.browser

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import com.caltevio.app.R
import com.caltevio.app.data.BookImporter
import com.caltevio.app.util.Logx
import java.io.File

/**
 * 文件浏览器 · 导入 EPUB 电子书。
 *
 * 支持：
 *  - 在文件树里翻阅、点文件夹进入下一级；
 *  - 「上一级」按钮：当前目录若还有可读的父目录就上移一级，否则关闭本页；
 *  - 点 .epub 文件在后台导入到书库，导入成功后关闭浏览器；
 *  - 也可用系统选择器选取 epub 导入。
 */
class FileBrowserActivity : Activity() {

    private lateinit var tvPath: TextView
    private lateinit var emptyText: TextView
    private lateinit var adapter: FileAdapter
    /**
     * Default start; onCreate may swap in the saved path, after which navigateTo keeps it in step
     * with the list.
     */
    private var currentDir: File = Environment.getExternalStorageDirectory()
    /**
     * Main-thread handler that importEpub uses to deliver results from its worker thread.
     */
    private val ui = Handler(Looper.getMainLooper())
    /**
     * Backing list read by FileAdapter; navigateTo replaces its whole content before calling
     * notifyDataSetChanged.
     */
    private val rows = ArrayList<Row>()
    /**
     * Request code matched in onActivityResult to recognise the chooser's reply.
     */
    private val PICK_EPUB = 4202

    private data class Row(val file: File, val isDir: Boolean)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        /**
         * Without all-files access the screen closes before any view is set up.
         */
        if (!Environment.isExternalStorageManager()) {
            // 没有全部文件访问权限时直接退出
            Toast.makeText(this, R.string.tip_no_permission, Toast.LENGTH_LONG).show()
            finish()
            return
        }
        setContentView(R.layout.activity_file_browser)

        tvPath = findViewById(R.id.tvPath)
        emptyText = findViewById(R.id.tvEmpty)

        findViewById<View>(R.id.btnBack).setOnClickListener {
            // Moving up fails at the storage root or at an unreadable parent, so Back then leaves
            // the screen; for example, parentFile of / is null.
            if (!navigateTo(currentDir.parentFile)) {
                finish()
            }
        }
        findViewById<View>(R.id.btnPick).setOnClickListener { pickEpub() }

        adapter = FileAdapter()
        findViewById<ListView>(R.id.list).adapter = adapter

        /**
         * Restores the directory saved in onSaveInstanceState, keeping it only if it is still a
         * directory; otherwise the default stays.
         */
        if (savedInstanceState != null) {
            val p = savedInstanceState.getString("dir")
            if (p != null) {
                val d = File(p)
                if (d.isDirectory) currentDir = d
            }
        }
        /**
         * If this returns false, the list stays empty and no path is shown.
         */
        navigateTo(currentDir)
    }

    /** 用系统选择器选 epub。 */
    private fun pickEpub() {
        try {
            val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
                // The type is kept broad, and EXTRA_MIME_TYPES narrows the choice to EPUB and
                // generic zip files.
                type = "*/*"
                putExtra(
                    Intent.EXTRA_MIME_TYPES,
                    arrayOf("application/epub+zip", "application/zip"),
                )
                addCategory(Intent.CATEGORY_OPENABLE)
            }
            startActivityForResult(
                Intent.createChooser(intent, getString(R.string.import_pick)),
                PICK_EPUB,
            )
        } catch (e: Exception) {
            Logx.w("FileBrowser", "启动文件选择器失败", e)
            Toast.makeText(this, R.string.pick_font_fail, Toast.LENGTH_SHORT).show()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == PICK_EPUB && resultCode == RESULT_OK) {
            // A result that carries no URI is ignored.
            val uri = data?.data ?: return
            val file = try {
                // The URI must resolve to a local File for importEpub; if this throws, its
                // message, when present, becomes the toast.
                BookImporter.resolveFile(this, uri)
            } catch (e: Exception) {
                Toast.makeText(this, e.message ?: getString(R.string.import_need_local), Toast.LENGTH_LONG).show()
                return
            }
            importEpub(file)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("dir", currentDir.absolutePath)
    }

    /** 进入 [dir]；是目录且可读才走。失败返回 false（由调用方决定关闭） */
    private fun navigateTo(dir: File?): Boolean {
        // Refuses null, non-directories and unreadable directories without touching current state,
        // leaving the caller to decide what follows.
        if (dir == null || !dir.isDirectory || !dir.canRead()) return false
        currentDir = dir
        tvPath.text = dir.absolutePath

        val items = ArrayList<Row>()
        // listFiles can return null, which is treated like an empty folder.
        val kids = dir.listFiles()
        if (kids != null) {
            // 目录在前、文件在后，同类按名字不区分大小写排序
            for (f in kids.filter { it.isDirectory && !it.name.startsWith(".") }.sortedBy { it.name.lowercase() }) {
                items.add(Row(f, true))
            }
            // Lists only visible files ending in .epub, matched case-insensitively: Book.EPUB is
            // listed, while notes.txt and .hidden.epub are not.
            for (f in kids.filter { it.isFile && !it.name.startsWith(".") && it.name.lowercase().endsWith(".epub") }.sortedBy { it.name.lowercase() }) {
                items.add(Row(f, false))
            }
        }
        rows.clear()
        rows.addAll(items)
        adapter.notifyDataSetChanged()
        // The empty hint also shows for folders that hold only non-EPUB files.
        emptyText.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
        return true
    }

    private fun importEpub(file: File) {
        Toast.makeText(this, R.string.tip_importing, Toast.LENGTH_SHORT).show()
        val activity = this
        // The import runs off the main thread, so the toast, setResult and finish are posted back
        // through ui.
        Thread {
            val msg = try {
                BookImporter.importFile(activity, file).message
            } catch (e: Exception) {
                "导入失败：${e.message}"
            }
            ui.post {
                Toast.makeText(activity, msg, Toast.LENGTH_LONG).show()
                // The outcome is read from the message prefix: anything without the failure prefix
                // sets RESULT_OK, and only the imported prefix closes the screen, so other
                // messages leave it open.
                if (!msg.startsWith("导入失败")) setResult(RESULT_OK)
                if (msg.startsWith("已导入")) finish()
            }
        }.start()
    }

    private inner class FileAdapter : BaseAdapter() {
        override fun getCount(): Int = rows.size
        override fun getItem(position: Int): Any = rows[position]
        override fun getItemId(position: Int): Long = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Recycled views are reused, and the click listener is set again each time so it
            // follows the row now shown.
            val v = convertView ?: LayoutInflater.from(this@FileBrowserActivity).inflate(R.layout.item_file, parent, false)
            val row = rows[position]
            v.findViewById<ImageView>(R.id.icon).setImageResource(
                if (row.isDir) R.drawable.ic_folder else R.drawable.ic_file,
            )
            v.findViewById<TextView>(R.id.name).text = row.file.name
            v.setOnClickListener {
                // Folders navigate in place; any other row is an EPUB file and starts an import.
                if (row.isDir) navigateTo(row.file) else importEpub(row.file)
            }
            return v
        }
    }
}
