/*
 * Starts MainActivity once, as a manual check rather than an assertion, and prints what a user
 * would see: the tab titles, the first ten editor lines and the three status fields. It runs on a
 * fixed 400x720dp mdpi screen with native graphics so that the window can also be saved as a PNG.
 * The "open" and "shot" system properties choose between a plain launch and a file opened by
 * another app, and whether a picture is written.
 */
package com.ixdeza.notepad

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app as the launcher would, in Robolectric (its host here):
 * `mvn -q test -Dtest=StartApp [-Dopen=/path/file.html] [-Dshot=target/screen.png]`.
 * With -Dopen the file arrives as another app's ACTION_VIEW intent; -Dshot writes a picture of the window.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp-mdpi")
class StartApp {
    @Test
    fun start() {
        // A missing or empty "open" property means a plain launcher start; otherwise the path
        // becomes an absolute file Uri in an ACTION_VIEW intent.
        val open = System.getProperty("open")
        val intent = if (open.isNullOrEmpty()) Intent(Intent.ACTION_MAIN)
            else Intent(Intent.ACTION_VIEW, Uri.fromFile(File(open).absoluteFile))
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        idle()
        val tabs = mutableListOf<String>()
        // Walks the tab bar recursively in child order and keeps the text of every TextView that
        // is not blank, so nested tab layouts are still found.
        fun collect(group: ViewGroup) {
            for (i in 0 until group.childCount) when (val v = group.getChildAt(i)) {
                is ViewGroup -> collect(v)
                is TextView -> if (v.text.isNotBlank()) tabs += v.text.toString()
            }
        }
        collect(activity.findViewById(R.id.tab_bar))
        fun text(id: Int) = activity.findViewById<TextView>(id).text
        println("Tabs: " + tabs.joinToString(" | "))
        println("Editor:\n" + text(R.id.text_content).lines().take(10).joinToString("\n"))
        println("Status: ${text(R.id.status_position)} | ${text(R.id.status_language)} | ${text(R.id.status_count)}")
        // An empty "shot" value is ignored; otherwise the decor view's picture is written as a PNG
        // at quality 100.
        System.getProperty("shot")?.takeIf { it.isNotEmpty() }?.let { path ->
            File(path).outputStream().use { activity.window.decorView.picture().compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Picture: $path")
        }
    }
}
