/*
 * Robolectric tests that drive MainActivity's tool actions the way a user reaches them. They
 * launch it with a VIEW intent on a temporary file, tap options-menu items through tapMenu, fill a
 * dialog's text fields and press its buttons. They then check the editor's text, cursor, syntax
 * spans, toasts, clipboard and started intents. Calls that can start delayed work are followed by
 * idle(), so assertions run only after the main looper has drained. Recent files, theme and
 * snippets outlive an activity within a test, and several tests check that by launching again.
 */
package com.ixdeza.notepad

import android.content.ClipboardManager
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.webkit.WebView
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ToolJobsTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * Creates the named file with the given text and returns its Uri. The name's extension is what
     * the automatic syntax choice reacts to in the first test.
     */
    private fun file(name: String, text: String) = Uri.fromFile(tmp.newFile(name).apply { writeText(text) })
    /**
     * Wraps that file in an ACTION_VIEW intent, usable both for launch and for
     * ActivityController.newIntent.
     */
    private fun view(name: String, text: String) = Intent(Intent.ACTION_VIEW, file(name, text))
    /**
     * Counts SyntaxSpan objects overlapping from..to, the whole text by default, so tests only ask
     * whether highlighting ran, not which colours it chose.
     */
    private fun MainActivity.syntaxSpans(from: Int = 0, to: Int = editText.length()) =
        editText.text!!.getSpans(from, to, SyntaxSpan::class.java).size
    /**
     * Clicks one of the dialog's buttons and then idles, so work the click schedules has finished
     * before the next assertion.
     */
    private fun AlertDialog.press(which: Int) { getButton(which).performClick(); idle() }
    /**
     * Sets the dialog's EditTexts in view-tree order from the given strings. zip stops at the
     * shorter list, so fill("3") on a one-field dialog and fill(name, content) on a two-field one
     * both fit.
     */
    private fun AlertDialog.fill(vararg s: String) = window!!.decorView.all().filterIsInstance<EditText>().zip(s).forEach { (e, t) -> e.setText(t) }

    @Test
    fun highlightsByExtensionAndTheSyntaxMenuOverridesIt() {
        // The .py extension alone turns on highlighting; no syntax has been picked yet.
        val c = launch(view("a.py", "def f():\n    return 1\n"))
        val a = c.get()
        assertTrue(a.syntaxSpans() > 0)
        // Picking "none" strips every span and checks that menu item; "auto" then brings the
        // extension-based spans back.
        a.tapMenu(R.id.syntax_none)
        assertEquals(0, a.syntaxSpans())
        assertTrue(a.optionsMenu.findItem(R.id.syntax_none).isChecked)
        a.tapMenu(R.id.syntax_auto)
        assertTrue(a.optionsMenu.findItem(R.id.syntax_auto).isChecked)
        assertTrue(a.syntaxSpans() > 0)

        // end is the length before appending, so "# note" occupies end..end+6. With the text above
        // that is 22..28, and the checked range 23..28 skips the '#' and covers only the new
        // comment body.
        val end = a.editText.length()
        a.editText.text!!.append("# note")
        assertEquals(0, a.syntaxSpans(end + 1, end + 6)) // not before the debounce
        idle()
        assertTrue(a.syntaxSpans(end + 1, end + 6) > 0)

        // newIntent reuses the same activity: the .txt file replaces the text and gets no spans
        // even though it reads like Python, until Python is picked by hand.
        c.newIntent(view("b.txt", "def g(): # plain")); idle()
        assertEquals("def g(): # plain", a.editText.text.toString())
        assertEquals(0, a.syntaxSpans())
        a.tapMenu(R.id.syntax_python)
        assertTrue(a.syntaxSpans() > 0)
    }

    @Test
    fun goesToTheTypedLine() {
        val a = launch().get()
        a.editText.text!!.insert(0, "a\nbc\nd")
        a.tapMenu(R.id.action_go_to_line)
        dialog().run { fill("3"); press(DialogInterface.BUTTON_POSITIVE) }
        assertEquals(5, a.editText.selectionStart)
        a.tapMenu(R.id.action_go_to_line)
        dialog().run { fill("9"); press(DialogInterface.BUTTON_POSITIVE) } // past the last line
        // A line number beyond the text leaves the cursor where the previous jump put it.
        assertEquals(5, a.editText.selectionStart)
    }

    @Test
    fun copiesAllTheTextToTheClipboard() {
        val a = launch().get()
        // With an empty editor the action shows the nothing-to-copy toast.
        a.tapMenu(R.id.action_copy_all)
        assertEquals(a.getString(R.string.nothing_to_copy), toast())
        a.editText.text!!.insert(0, "hello\nworld")
        a.tapMenu(R.id.action_copy_all)
        // Robolectric's clipboard keeps the primary clip, so the copied text can be read back from
        // item 0.
        val clip = a.getSystemService(ClipboardManager::class.java).primaryClip!!
        assertEquals("hello\nworld", clip.getItemAt(0).text.toString())
        assertEquals(a.getString(R.string.copied), toast())
    }

    @Test
    fun sharesTheTextThroughAChooser() {
        val a = launch().get()
        // Sharing empty text reuses the nothing-to-copy message and starts no activity.
        a.tapMenu(R.id.action_share)
        assertEquals(a.getString(R.string.nothing_to_copy), toast())
        assertNull(shadowOf(a).nextStartedActivity)
        a.editText.text!!.insert(0, "hi there")
        a.tapMenu(R.id.action_share)
        // Robolectric records started activities instead of running them. The chooser carries the
        // ACTION_SEND intent in EXTRA_INTENT, with the text in EXTRA_TEXT.
        val chooser = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("hi there", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun recentFilesSheetFiltersOpensPinsAndClears() {
        // History starts empty in this test, so the recent action toasts instead of opening the
        // sheet.
        launch().get().run { tapMenu(R.id.action_recent); assertEquals(getString(R.string.no_recent_files), toast()) }
        // Each VIEW launch records its file; page.html, opened last, is listed first below.
        launch(view("notes.txt", "my notes")); launch(view("page.html", "<p>"))
        val a = launch().get()
        a.tapMenu(R.id.action_recent)
        var sheet = ShadowDialog.getLatestDialog()
        val list = sheet.findViewById<ListView>(R.id.recent_list)
        // Both helpers ask the adapter for a fresh row view at position i, so they read what the
        // list would show without laying it out.
        fun name(i: Int) = (list.adapter.getView(i, null, list).findViewById<TextView>(R.id.recent_name)).text.toString()
        fun pinMark(i: Int) = list.adapter.getView(i, null, list).findViewById<View>(R.id.recent_pin).visibility
        assertEquals(listOf("page.html", "notes.txt"), (0..1).map(::name))
        // Long-pressing notes.txt at position 1 pins it, which moves it above the newer page.html
        // and shows its pin mark.
        list.onItemLongClickListener.onItemLongClick(list, null, 1, 1)
        assertEquals(a.getString(R.string.file_pinned), toast())
        assertEquals(listOf("notes.txt", "page.html"), (0..1).map(::name))
        assertEquals(View.VISIBLE, pinMark(0))
        // Long-pressing the pinned row at 0 unpins it; it falls back to position 1 by recency and
        // its pin mark is hidden.
        list.onItemLongClickListener.onItemLongClick(list, null, 0, 0)
        assertEquals(a.getString(R.string.file_unpinned), toast())
        assertEquals(View.GONE, pinMark(1))

        // The filter ignores case: "NOTES" keeps notes.txt only, so the adapter count drops to 1.
        sheet.findViewById<EditText>(R.id.recent_search).setText("NOTES")
        assertEquals(listOf("notes.txt"), (0 until list.adapter.count).map(::name))
        // Tapping the row closes the sheet and opens the file in a second tab next to the one the
        // launch created, loading its text.
        list.performItemClick(null, 0, 0); idle()
        assertFalse(sheet.isShowing)
        assertEquals(2, a.tabManager.tabCount)
        assertEquals("my notes", a.editText.text.toString())

        a.tapMenu(R.id.action_recent)
        sheet = ShadowDialog.getLatestDialog()
        // Clearing asks for confirmation first; after the positive button the recent action is
        // back to its empty-history toast.
        sheet.findViewById<View>(R.id.recent_clear).performClick()
        dialog().press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(a.getString(R.string.history_cleared), toast())
        a.tapMenu(R.id.action_recent)
        assertEquals(a.getString(R.string.no_recent_files), toast())
    }

    @Test
    fun themeToggleSwitchesToDarkAndIsKeptAcrossRestarts() {
        // A first launch starts in light mode, so the menu item offers the dark theme.
        val c = launch()
        fun MainActivity.themeItem() = optionsMenu.findItem(R.id.action_theme).title.toString()
        assertEquals(c.get().getString(R.string.dark_theme), c.get().themeItem())
        // The toggle sets AppCompat's default night mode. The activity is read again from the
        // controller, so the checks see the instance after the change.
        c.get().tapMenu(R.id.action_theme)
        val dark = c.get()
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        assertEquals(Configuration.UI_MODE_NIGHT_YES, dark.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK)
        assertEquals(dark.getString(R.string.light_theme), dark.themeItem())

        // A new launch reads the stored choice: still dark, so the item offers light. Toggling
        // back is likewise kept for the next launch.
        val restarted = launch().get()
        assertEquals(restarted.getString(R.string.light_theme), restarted.themeItem())
        restarted.tapMenu(R.id.action_theme)
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
        launch().get().run { assertEquals(getString(R.string.dark_theme), themeItem()) }
    }

    @Test
    fun hidesTheKeyboard() {
        val a = launch().get()
        // Robolectric's input-method shadow records whether the soft keyboard is shown. The test
        // shows it first, then checks that the action hid it and took focus off the editor.
        val imm = a.getSystemService(InputMethodManager::class.java)
        a.editText.requestFocus()
        imm.showSoftInput(a.editText, 0)
        assertTrue(shadowOf(imm).isSoftInputVisible)
        a.tapMenu(R.id.action_hide_keyboard)
        assertFalse(shadowOf(imm).isSoftInputVisible)
        assertFalse(a.editText.hasFocus())
    }

    @Test
    fun htmlPreviewShowsTheTabsTextAndRefreshes() {
        val a = launch().get()
        // Plain text hides the preview item, and tapping it anyway starts nothing.
        assertFalse(a.optionsMenu.findItem(R.id.action_html_preview).isVisible) // plain text: no preview
        a.tapMenu(R.id.action_html_preview)
        assertNull(shadowOf(a).nextStartedActivity)

        // With HTML syntax chosen and some markup typed, the item shows and starts
        // HtmlPreviewActivity.
        a.tapMenu(R.id.syntax_html)
        a.editText.text!!.insert(0, "<h1>Hi</h1>")
        assertTrue(a.optionsMenu.findItem(R.id.action_html_preview).isVisible)
        a.tapMenu(R.id.action_html_preview)
        val started = shadowOf(a).nextStartedActivity
        assertEquals(HtmlPreviewActivity::class.java.name, started.component!!.className)
        // The recorded intent is built into a real preview activity here, since Robolectric only
        // records what startActivity was given.
        val p = Robolectric.buildActivity(HtmlPreviewActivity::class.java, started).setup().get()
        idle()
        val web = shadowOf(p.findViewById<WebView>(R.id.preview_web_view))
        // The WebView shadow keeps the last loadDataWithBaseURL call; its data is the editor's
        // text.
        assertEquals("<h1>Hi</h1>", web.lastLoadDataWithBaseURL.data)
        // After more text is appended, refresh loads the editor's current text, so the preview
        // reads the tab rather than only what it had when it opened.
        a.editText.text!!.append("<p>more</p>")
        p.onOptionsItemSelected(p.findViewById<Toolbar>(R.id.preview_toolbar).menu.findItem(R.id.action_refresh_preview))
        assertEquals("<h1>Hi</h1><p>more</p>", web.lastLoadDataWithBaseURL.data)
    }

    @Test
    fun snippetsInsertAddReplaceLimitAndDelete() {
        val a = launch().get()
        a.tapMenu(R.id.action_snippets)
        // The list starts with 4 built-in snippets; picking position 3 inserts the PHP block into
        // the empty editor.
        dialog().listView.run { assertEquals(4, adapter.count); performItemClick(null, 3, 3) }
        assertEquals("<?php\n\n?>\n", a.editText.text.toString())

        // Presses "Add snippet" on the open list, then fills name and content in the editor dialog
        // it opens and saves.
        fun add(name: String, content: String) {
            dialog().press(DialogInterface.BUTTON_POSITIVE) // "Add snippet" on the list
            dialog().run { fill(name, content); press(DialogInterface.BUTTON_POSITIVE) }
        }
        a.tapMenu(R.id.action_snippets)
        // An empty name is refused with a toast and the editor dialog stays the latest one, so the
        // next lines retry in it. An empty content is refused the same way.
        add("", "x")
        assertEquals(a.getString(R.string.snippet_name_required), toast())
        dialog().run { fill("sig", ""); press(DialogInterface.BUTTON_POSITIVE) }
        assertEquals(a.getString(R.string.snippet_content_required), toast())
        // A valid snippet is saved and the list reopens with 5 entries, 4 built-in plus 1.
        dialog().run { fill("sig", "-- me"); press(DialogInterface.BUTTON_POSITIVE) }
        assertEquals(a.getString(R.string.snippet_added), toast())
        assertEquals(5, dialog().listView.adapter.count)
        // Saving under an existing name replaces that snippet, so the count stays 5.
        add("sig", "-- you")
        assertEquals(a.getString(R.string.snippet_replaced), toast())
        assertEquals(5, dialog().listView.adapter.count)
        // 29 more make 30 user snippets, 34 entries in all; a 31st is refused with the limit
        // toast.
        repeat(29) { add("s$it", "x") }
        assertEquals(34, dialog().listView.adapter.count)
        add("one more", "x")
        assertEquals(a.getString(R.string.snippet_limit_reached), toast())
        // Cancel closes the editor dialog before the list is opened again.
        dialog().press(DialogInterface.BUTTON_NEGATIVE)

        a.tapMenu(R.id.action_snippets)
        val list = dialog().listView
        assertFalse(list.onItemLongClickListener.onItemLongClick(list, null, 0, 0)) // built-in stays
        // Position 4, the first entry after the built-ins, holds s28, the latest added. Its
        // long-press asks to confirm deleting it by name.
        list.onItemLongClickListener.onItemLongClick(list, null, 4, 4)
        assertEquals(a.getString(R.string.delete_snippet_confirm, "s28"),
            dialog().findViewById<TextView>(android.R.id.message)!!.text.toString())
        // Confirming deletes it and reopens the list with 33 entries. Position 4 is then s27,
        // whose "x" lands at the cursor after the PHP block.
        dialog().press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(a.getString(R.string.snippet_deleted), toast())
        assertEquals(33, dialog().listView.adapter.count)
        dialog().listView.performItemClick(null, 4, 4)
        assertEquals("<?php\n\n?>\nx", a.editText.text.toString())
    }
}
