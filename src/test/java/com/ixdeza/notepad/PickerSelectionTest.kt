/*
 * Drives MainActivity under Robolectric through three user flows: sampling a colour from a gallery
 * image, the camera permission path of the colour source dialog, and the editor's text selection
 * menu. Each test launches the activity and acts through real views, dialogs and shadowed activity
 * results. It then checks the editor text, the latest toast and the intents that were started.
 * Activity results are passed along by hand: the intent the shadow recorded as started for result
 * is read back and fed to receiveResult, so each hop has to be taken before the next one is
 * started.
 */
package com.ixdeza.notepad

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.IntentCompat
import java.awt.image.BufferedImage
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PickerSelectionTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * Opens the colour source dialog from the menu and clicks the row with the given view id
     * inside the most recently shown dialog.
     */
    private fun MainActivity.chooseColourSource(row: Int) {
        tapMenu(R.id.action_color_picker)
        ShadowDialog.getLatestDialog().findViewById<View>(row).performClick(); idle()
    }


    @Test
    fun galleryImageColourIsSampledAndInsertedAtTheCursor() {
        // Every pixel of the 8x8 image has the same colour, so whichever point the picker samples,
        // the expected hex is #12AB34.
        val png = tmp.newFile("swatch.png")
        val img = BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 8) for (y in 0 until 8) img.setRGB(x, y, 0x12AB34)
        ImageIO.write(img, "png", png)
        val a = launch().get()
        a.editText.text!!.insert(0, "color: ;")
        // Offset 7 is between "color: " and ";", which is where the picked hex has to land, as the
        // last assertions check.
        a.editText.setSelection(7)
        a.chooseColourSource(R.id.row_gallery)
        val gallery = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.action)
        // The gallery answer is a file Uri to the PNG; handling it starts the picker activity for
        // result, which is read next.
        shadowOf(a).receiveResult(gallery, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png))); idle()
        val pick = shadowOf(a).nextStartedActivityForResult.intent
        // The picker is built from the exact intent MainActivity sent, so it receives whatever
        // that intent carries about the image.
        val picker = Robolectric.buildActivity(ColorPickerActivity::class.java, pick).setup().get(); idle()
        val insert = picker.findViewById<View>(R.id.btn_insert)
        // Pressing insert before any point of the image is touched does not finish the picker.
        insert.performClick()
        assertFalse(picker.isFinishing)
        val image = picker.findViewById<View>(R.id.color_image)
        // A single ACTION_DOWN at the centre of the image view is enough to pick a colour; no move
        // or up event is sent.
        image.dispatchTouchEvent(
            MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, image.width / 2f, image.height / 2f, 0)
        )
        assertEquals("hsl(133, 80%, 37%)", picker.findViewById<TextView>(R.id.color_hsl).text.toString())
        insert.performClick()
        val result = shadowOf(picker)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        // The picked colour comes back as an upper-case hex string in the "hex" extra.
        assertEquals("#12AB34", result.resultIntent.getStringExtra("hex"))
        // Handing the picker's result back to MainActivity inserts the hex at the remembered
        // cursor and shows a toast naming it.
        shadowOf(a).receiveResult(pick, result.resultCode, result.resultIntent); idle()
        assertEquals("color: #12AB34;", a.editText.text.toString())
        assertEquals("Inserted #12AB34", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun cameraSourceAsksForPermissionAndARefusalIsReported() {
        val a = launch().get()
        // With the permission denied, choosing the camera row asks for CAMERA alone instead of
        // opening the camera.
        shadowOf(a.application).denyPermissions(Manifest.permission.CAMERA)
        a.chooseColourSource(R.id.row_camera)
        val req = shadowOf(a).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), req.requestedPermissions.toList())
        // The request is not answered automatically, so the refusal is delivered by calling the
        // callback with the recorded request code.
        a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        idle()
        assertEquals("Camera permission denied", ShadowToast.getTextOfLatestToast())
        // Once the permission is granted, the same row goes straight to an image capture intent.
        shadowOf(a.application).grantPermissions(Manifest.permission.CAMERA)
        a.chooseColourSource(R.id.row_camera)
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(a).nextStartedActivityForResult.intent.action)
    }

    @Test
    fun selectionActionsFindWebSearchShareAndSaveAsSnippet() {
        val a = launch().get()
        val e = a.editText
        e.text!!.insert(0, "hello world   ")
        // The editor's own selection action mode callback supplies the menu items that the
        // selection tests click.
        val callback = e.customSelectionActionModeCallback!!
        // Selects start until end, starts an action mode with the editor's callback, finds the
        // item by its title and clicks it through the callback.
        fun act(start: Int, end: Int, title: String) {
            e.setSelection(start, end)
            val mode = e.startActionMode(callback)!!
            // Items are matched by visible title, so these strings must equal the menu labels in
            // the test locale.
            val item = (0 until mode.menu.size()).map { mode.menu.getItem(it) }.first { it.title.toString() == title }
            callback.onActionItemClicked(mode, item); idle()
        }
        act(0, 5, "Find")
        assertEquals(View.VISIBLE, a.searchBar.visibility)
        assertEquals("hello", a.searchQuery.text.toString())
        // The range 6 to 11 is "world", which ends up as the q parameter of the search URL.
        act(6, 11, "Web search")
        assertEquals("https://www.google.com/search?q=world", shadowOf(a).nextStartedActivity.dataString)
        // The range 11 to 14 is the three trailing spaces; a blank selection starts no activity.
        act(11, 14, "Web search")
        assertNull(shadowOf(a).nextStartedActivity)
        // Share goes through a chooser, whose wrapped send intent sits in EXTRA_INTENT.
        act(0, 11, "Share")
        val chooser = shadowOf(a).nextStartedActivity
        val shared = IntentCompat.getParcelableExtra(chooser, Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("hello world", shared.getStringExtra(Intent.EXTRA_TEXT))
        act(0, 5, "Save as snippet")
        val d = dialog()
        // The dialog's EditTexts come out in view order, name first and content second, and the
        // content field is prefilled with the selection.
        val (name, content) = d.window!!.decorView.all().filterIsInstance<EditText>()
        assertEquals("hello", content.text.toString())
        name.setText("greet")
        // Saving with a name adds the snippet, shows a toast and closes the dialog.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle()
        assertEquals("Snippet added", ShadowToast.getTextOfLatestToast())
        assertFalse(d.isShowing)
    }
}
