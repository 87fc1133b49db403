package com.caltevio.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.ListView
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast

/**
 * Starts the app under Robolectric, which stands in for the device and the person:
 * mvn -B test -Dtest=Launch -Dbooks=DIR [-Dtap=NAME] [-Dpick=FILE]
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test fun launch() {
        val books = File(System.getProperty("books") ?: error("-Dbooks=DIR is required")).absoluteFile
        ShadowEnvironment.setExternalStorageDirectory(books.toPath())
        ShadowEnvironment.addExternalDir("external")
        val activity = start().get()
        println("path: " + activity.findViewById<TextView>(R.id.tvPath).text)
        for (row in activity.rows()) println("row: $row")
        System.getProperty("tap")?.let { name ->
            awaitToasts(2) { activity.tap(name) }.forEach { println("toast: $it") }
        }
        System.getProperty("pick")?.let { path ->
            awaitToasts(2) { pick(activity, Uri.fromFile(File(path).absoluteFile)) }.forEach { println("toast: $it") }
        }
    }

    companion object {
        /** Starts the launcher activity that the manifest declares. */
        fun start(): ActivityController<out Activity> {
            val app = RuntimeEnvironment.getApplication()
            val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            val cls = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
            return Robolectric.buildActivity(cls, intent).setup()
        }

        /** The names of the rows that the browser's list shows. */
        fun Activity.rows(): List<String> = findViewById<ListView>(R.id.list).let { l ->
            (0 until l.adapter.count).map { l.adapter.getView(it, null, l).findViewById<TextView>(R.id.name).text.toString() }
        }

        /** Taps the row named [name]. */
        fun Activity.tap(name: String) {
            val l = findViewById<ListView>(R.id.list)
            l.adapter.getView(rows().indexOf(name), null, l).performClick()
        }

        /** Presses btnPick and answers the chooser with [uri]. */
        fun pick(activity: Activity, uri: Uri) {
            activity.findViewById<View>(R.id.btnPick).performClick()
            val started = shadowOf(activity).nextStartedActivityForResult
            shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
        }

        /** Runs [action], then the main looper until [count] toasts are shown or 20 s pass; gives each toast's text. */
        fun awaitToasts(count: Int, action: () -> Unit): List<String> {
            val texts = ArrayList<String>()
            val base = ShadowToast.shownToastCount()
            fun collect() {
                shadowOf(Looper.getMainLooper()).idle()
                if (ShadowToast.shownToastCount() > base + texts.size) texts.add(ShadowToast.getTextOfLatestToast())
            }
            action()
            val end = System.currentTimeMillis() + 20_000
            collect()
            while (texts.size < count && System.currentTimeMillis() < end) {
                Thread.sleep(20)
                collect()
            }
            return texts
        }
    }
}
