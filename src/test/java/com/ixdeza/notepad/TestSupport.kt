package com.ixdeza.notepad

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Runs the main looper until coroutine work (IO reads, highlight debounce) has landed. */
fun idle(rounds: Int = 10) = repeat(rounds) {
    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200))
    Thread.sleep(10)
}

/** Starts MainActivity through its real lifecycle, as the launcher or another app would. */
fun launch(intent: Intent = Intent(Intent.ACTION_MAIN)): ActivityController<MainActivity> =
    Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { idle() }

/** The options menu (R.menu.main_menu) as the toolbar shows it. */
val MainActivity.optionsMenu: Menu
    get() = findViewById<Toolbar>(R.id.toolbar).menu.also { onPrepareOptionsMenu(it) }

/** Taps an item of the options menu, as a person does. */
fun MainActivity.tapMenu(id: Int): Boolean = onOptionsItemSelected(optionsMenu.findItem(id)).also { idle() }

fun toast(): String? = ShadowToast.getTextOfLatestToast()

fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

/** The view and every view below it. */
fun View.all(): List<View> =
    listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())

/** A picture of the view as it draws itself (NATIVE graphics). */
fun View.picture(): Bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also { draw(Canvas(it)) }
