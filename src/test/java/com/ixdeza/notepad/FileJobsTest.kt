/*
 * Tests file work end to end in MainActivity: new files from templates, opening through the
 * document picker and other apps' intents, saving in place and through a create-document picker,
 * auto-save on pause, and tabs surviving recreation. Files live in a TemporaryFolder and are
 * passed as file URIs. Reads and writes finish on a background thread, so tests poll with until
 * instead of asserting right away; pick answers the activity the app last started for a result and
 * then polls.
 */
package com.ixdeza.notepad

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.RandomAccessFile

@RunWith(RobolectricTestRunner::class)
class FileJobsTest {
    @get:Rule val tmp = TemporaryFolder()

    private fun file(name: String, text: String) = File(tmp.root, name).apply { writeText(text) }
    private fun uri(f: File): Uri = Uri.fromFile(f)
    private fun tabs(a: MainActivity) = a.findViewById<LinearLayout>(R.id.tab_bar)
    private fun tab(a: MainActivity, i: Int) = tabs(a).getChildAt(i)
    private fun title(a: MainActivity, i: Int) = tab(a, i).findViewById<TextView>(R.id.tab_title).text.toString()
    private fun text(a: MainActivity) = a.editText.text.toString()

    /** Files are read and written on a background thread: waits until [done]. */
    private fun until(done: () -> Boolean) { repeat(500) { if (done()) return; idle(1) } }
    private fun written(f: File, expected: String) = until { f.exists() && f.readText() == expected }

    /** Answers the document picker the app started with [uri], then waits until [done]. */
    private fun pick(a: MainActivity, uri: Uri, done: () -> Boolean): Intent {
        // The app must already have started a picker for a result; its intent is returned so tests
        // can check the action and extras.
        val req = shadowOf(a).nextStartedActivityForResult
        shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(uri))
        until(done)
        return req.intent
    }
    /**
     * Takes the toast count now and returns a check that turns true once any new toast appears,
     * whatever its text.
     */
    private fun toasted() = ShadowToast.shownToastCount().let { n -> { ShadowToast.shownToastCount() > n } }

    @Test
    fun newFileFromTemplateByMenuAndPlusButton() {
        val a = launch().get()
        // The plus button is the tab bar's last child; cancelling its template dialog adds no tab.
        val plus = tabs(a).getChildAt(tabs(a).childCount - 1)
        plus.performClick(); idle()
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); idle()
        assertEquals(1, a.tabManager.tabCount)

        plus.performClick(); idle()
        // Row 1 is the first built-in snippet, after "Empty file" at row 0; a tab made from a
        // template starts modified, shown by the "• " prefix, while an empty new file does not.
        dialog().listView.performItemClick(null, 1, 1); idle()   // "HTML5 page"
        assertEquals(2, a.tabManager.tabCount)
        assertTrue(text(a).startsWith("<!DOCTYPE html>"))
        assertEquals("• Untitled", title(a, 1))

        a.tapMenu(R.id.action_new)
        dialog().listView.performItemClick(null, 0, 0); idle()   // "Empty file"
        assertEquals(3, a.tabManager.tabCount)
        assertEquals("", text(a))
        assertEquals("Untitled", title(a, 2))
        assertEquals(a.getString(R.string.new_file_created), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun openFileFromPicker() {
        val css = file("style.css", "a { color: red; }")
        val a = launch().get()
        a.tapMenu(R.id.action_open)
        // Opening uses ACTION_OPEN_DOCUMENT; the tab title and the status-bar language come from
        // the file name, and the file tops the recent list.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick(a, uri(css)) { a.tabManager.tabCount == 2 }.action)
        assertEquals(2, a.tabManager.tabCount)
        assertEquals("a { color: red; }", text(a))
        assertEquals("style.css", title(a, 1))
        assertEquals("CSS", a.findViewById<TextView>(R.id.status_language).text.toString())
        assertEquals("style.css", a.recentFilesRepository.getRecentFiles().first().name)

        // The same file again switches to its tab instead of opening another.
        tab(a, 0).performClick(); idle()
        assertEquals(0, a.tabManager.currentIndex)
        a.tapMenu(R.id.action_open); pick(a, uri(css)) { a.tabManager.currentIndex == 1 }; idle()
        assertEquals(2, a.tabManager.tabCount)
        assertEquals(1, a.tabManager.currentIndex)
        assertEquals("a { color: red; }", text(a))

        val big = File(tmp.root, "big.txt")
        // setLength makes a file one byte over 20 MiB, which is refused with a toast and adds no
        // tab.
        RandomAccessFile(big, "rw").use { it.setLength(20L * 1024 * 1024 + 1) }
        a.tapMenu(R.id.action_open); pick(a, uri(big), toasted())
        assertEquals(a.getString(R.string.file_too_large), ShadowToast.getTextOfLatestToast())

        // A missing file gives a read-error toast and no new tab.
        a.tapMenu(R.id.action_open); pick(a, uri(File(tmp.root, "missing.txt")), toasted())
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Could not read the file"))
        assertEquals(2, a.tabManager.tabCount)
    }

    @Test
    fun openFromAnotherAppByViewEditAndSend() {
        val html = file("page.html", "<p>hi</p>")
        // The file comes in the launching intent; VIEW, EDIT, and SEND with EXTRA_STREAM each add
        // a tab, while an https address adds none.
        val controller = launch(Intent(Intent.ACTION_VIEW, uri(html)))
        val a = controller.get()
        until { a.tabManager.tabCount == 2 }
        assertEquals("<p>hi</p>", text(a))
        assertEquals("page.html", title(a, 1))

        controller.newIntent(Intent(Intent.ACTION_EDIT, uri(file("app.js", "let x"))))
        until { a.tabManager.tabCount == 3 }
        assertEquals("let x", text(a))
        controller.newIntent(Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_STREAM, uri(file("q.sql", "select 1"))))
        until { a.tabManager.tabCount == 4 }
        assertEquals("select 1", text(a))
        assertEquals(4, a.tabManager.tabCount)

        // A web address is not a file: nothing opens.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/a.txt"))); idle()
        assertEquals(4, a.tabManager.tabCount)
    }

    @Test
    fun saveInPlaceAndSaveUntitledThroughPicker() {
        val notes = file("notes.txt", "old text that is longer")
        val a = launch(Intent(Intent.ACTION_VIEW, uri(notes))).get()
        until { a.tabManager.tabCount == 2 }
        // Replacing all text marks the tab modified. The new text is shorter than the old, so the
        // exact-content check after saving also shows the old tail was cut off.
        a.editText.text!!.replace(0, a.editText.text!!.length, "new")
        assertEquals("• notes.txt", title(a, 1))
        a.tapMenu(R.id.action_save)
        written(notes, "new"); idle()
        assertEquals("new", notes.readText())
        assertEquals("notes.txt", title(a, 1))
        assertEquals(a.getString(R.string.saved), ShadowToast.getTextOfLatestToast())

        tab(a, 0).performClick(); idle()
        a.editText.text!!.insert(0, "draft")
        a.tapMenu(R.id.action_save)
        val target = File(tmp.root, "draft")   // no extension: the app warns
        val asked = pick(a, uri(target)) { target.exists() && target.readText() == "draft" }; idle()
        // An untitled tab saves through a create-document picker that suggests "new.txt", and the
        // tab then takes the chosen name.
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, asked.action)
        assertEquals("new.txt", asked.getStringExtra(Intent.EXTRA_TITLE))
        assertEquals("draft", target.readText())
        assertEquals("draft", title(a, 0))
        assertTrue(ShadowToast.showedToast(a.getString(R.string.bad_extension)))
    }

    @Test
    fun autoSavesModifiedFileTabsOnPause() {
        val f = file("a.md", "# a")
        val controller = launch(Intent(Intent.ACTION_VIEW, uri(f)))
        until { controller.get().tabManager.tabCount == 2 }
        controller.get().editText.text!!.append("\nmore")
        // Pausing saves modified file tabs; after the file is replaced by a directory, the next
        // pause fails with a write-error toast.
        controller.pause()
        written(f, "# a\nmore")
        assertEquals("# a\nmore", f.readText())
        controller.resume()
        f.delete(); f.mkdir()
        controller.pause()
        until { toast().orEmpty().startsWith("Could not write the file") }
        assertTrue(toast().orEmpty().startsWith("Could not write the file"))
    }

    @Test
    fun tabsSwitchCloseMarkAndSurviveRecreation() {
        val controller = launch(Intent(Intent.ACTION_VIEW, uri(file("app.js", "var a"))))
        var a = controller.get()
        until { a.tabManager.tabCount == 2 }
        // The badge shows the language for a tab with a file name.
        val badge = tab(a, 1).findViewById<TextView>(R.id.tab_badge)
        assertEquals(View.VISIBLE, badge.visibility)
        assertEquals("JS", badge.text.toString())

        tab(a, 0).performClick(); idle()
        assertEquals("", text(a))
        a.editText.text!!.insert(0, "typed")
        assertEquals("• Untitled", title(a, 0))

        // Recreation keeps the tab list, titles, modified mark and the current tab's unsaved text.
        controller.recreate(); idle()
        a = controller.get()
        assertEquals(2, a.tabManager.tabCount)
        assertEquals("• Untitled", title(a, 0))
        assertEquals("app.js", title(a, 1))
        assertEquals("typed", text(a))

        // Closing a modified tab asks first; Cancel keeps it.
        tab(a, 0).findViewById<View>(R.id.tab_close).performClick(); idle()
        assertEquals(a.getString(R.string.close_tab_unsaved, "Untitled"),
            dialog().findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); idle()
        assertEquals(2, a.tabManager.tabCount)
        tab(a, 0).findViewById<View>(R.id.tab_close).performClick(); idle()
        // Confirming closes the modified tab without saving, leaving the file tab current and
        // unmodified.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle()
        assertEquals(1, a.tabManager.tabCount)
        assertEquals("var a", text(a))
        assertFalse(title(a, 0).startsWith("•"))
    }
}
