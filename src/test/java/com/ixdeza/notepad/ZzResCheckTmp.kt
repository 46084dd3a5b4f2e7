package com.ixdeza.notepad

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.Menu
import android.widget.PopupMenu
import org.robolectric.RuntimeEnvironment
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp-mdpi")
class ZzResCheckTmp {
    fun idle() = repeat(10) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
    fun shot(a: android.app.Activity, path: String) {
        val root = a.window.decorView
        val b = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(b)); File(path).outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
    fun run(dark: Boolean) {
        val ctx = RuntimeEnvironment.getApplication()
        ctx.getSharedPreferences("settings", 0).edit().putBoolean("dark_mode", dark).commit()
        val f = File.createTempFile("tmpres", ".html"); f.writeText("<html><body><!-- c --><p a=\"v\">x</p></body></html>\n")
        val a = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.fromFile(f))).setup().get()
        idle(); Thread.sleep(400); idle()
        shot(a, "/tmp/res_main_$dark.png")
        val menu = PopupMenu(a, a.findViewById(R.id.toolbar)).menu
        a.onCreateOptionsMenu(menu); a.onPrepareOptionsMenu(menu)
        val items = mutableListOf<android.view.MenuItem>()
        fun walk(m: Menu) { for (i in 0 until m.size()) { val it = m.getItem(i); items += it; it.subMenu?.let { s -> walk(s) } } }
        walk(menu)
        var last: Dialog? = null
        for (item in items) {
            if (item.itemId == R.id.action_theme || item.itemId == R.id.action_search) continue
            a.onOptionsItemSelected(item); idle()
            val d = ShadowDialog.getLatestDialog()
            val name = a.resources.getResourceEntryName(item.itemId)
            if (d != null && d !== last && d.isShowing) {
                println("$name -> dialog ${d.javaClass.simpleName}")
                if (name == "action_about" || name == "action_recent" || name == "action_snippets") shot(d.window!!.decorView.let { a }, "/tmp/res_$name$dark.png").also {
                    val root = d.window!!.decorView
                    val b = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
                    root.draw(Canvas(b)); File("/tmp/res_d_$name$dark.png").outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
                }
                d.dismiss(); idle()
            } else println("$name -> ${shadowOf(a).nextStartedActivity?.component ?: "no dialog"}")
            last = d
        }
        a.onOptionsItemSelected(items.first { it.itemId == R.id.action_search }); idle()
        a.findViewById<android.view.View>(R.id.btn_search_toggle_replace).performClick(); idle()
        shot(a, "/tmp/res_search_$dark.png")
        val png = File.createTempFile("imgres", ".png")
        Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF3366CC.toInt()) }
            .compress(Bitmap.CompressFormat.PNG, 100, png.outputStream())
        val cp = Robolectric.buildActivity(ColorPickerActivity::class.java, Intent().setData(Uri.fromFile(png))).setup().get()
        idle(); println("colorpicker finishing=${cp.isFinishing}"); shot(cp, "/tmp/res_cp_$dark.png")
        val hp = Robolectric.buildActivity(HtmlPreviewActivity::class.java).setup().get()
        val pm = PopupMenu(hp, hp.window.decorView).menu; hp.onCreateOptionsMenu(pm)
        hp.onOptionsItemSelected(pm.findItem(R.id.action_refresh_preview)); idle(); shot(hp, "/tmp/res_hp_$dark.png")
        println("preview ok")
    }
    @Test fun light() = run(false)
    @Test fun dark() = run(true)
}
