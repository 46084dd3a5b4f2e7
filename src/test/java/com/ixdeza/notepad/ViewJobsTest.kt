/*
 * Robolectric tests of the editor's view features: bookmarks and the line-number gutter, word
 * wrap, bracket matching, the statistics and font-size dialogs, the about dialog and the status
 * bar. Text goes in through type(), which inserts at the cursor and idles so the gutter and status
 * bar catch up. The gutter is read back as the text of its view, one row per visual line. The wrap
 * test swaps in LineBreakerEvery8Px so a long paragraph really breaks into rows, and the bracket
 * test draws the window with native graphics to compare pixel colours.
 */
package com.ixdeza.notepad

import android.content.DialogInterface
import android.content.Intent
import android.graphics.text.LineBreaker
import android.net.Uri
import android.view.View
import android.widget.SeekBar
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@RunWith(RobolectricTestRunner::class)
class ViewJobsTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * Inserts at the cursor, or at 0 when selectionStart is -1 because there is no selection, then
     * idles.
     */
    private fun MainActivity.type(text: String) {
        editText.text!!.insert(editText.selectionStart.coerceAtLeast(0), text); idle()
    }
    private val MainActivity.gutter get() = findViewById<TextView>(R.id.line_numbers).text.toString()
    /**
     * The message text of the latest dialog.
     */
    private fun message() = dialog().findViewById<TextView>(android.R.id.message)!!.text.toString()
    /**
     * The first view of type T anywhere in the latest dialog's view tree.
     */
    private inline fun <reified T : View> dialogView() = dialog().window!!.decorView.all().filterIsInstance<T>().first()

    @Test
    fun bookmarksToggleJumpWithWrapAndShowInTheGutter() {
        val a = launch().get()
        a.tapMenu(R.id.action_next_bookmark)
        assertEquals("No bookmarks", toast())
        a.type("one\ntwo\nthree")
        a.editText.setSelection(5)
        a.tapMenu(R.id.action_toggle_bookmark)
        assertEquals("Bookmark added at line 2", toast())
        assertEquals("1\n►2\n3", a.gutter)
        a.editText.setSelection(0)
        a.tapMenu(R.id.action_next_bookmark)
        assertEquals(4, a.editText.selectionStart)
        a.editText.setSelection(10)
        a.tapMenu(R.id.action_next_bookmark)
        assertEquals(4, a.editText.selectionStart)
        // Toggling on a bookmarked line removes the bookmark and its mark.
        a.tapMenu(R.id.action_toggle_bookmark)
        assertEquals("Bookmark removed from line 2", toast())
        assertEquals("1\n2\n3", a.gutter)
    }

    @Test
    @Config(shadows = [LineBreakerEvery8Px::class])
    fun wordWrapTogglesAndTheGutterFollowsWrappedRows() {
        val a = launch().get()
        // One 1000-character line plus "end"; without wrap the gutter has one row per line.
        a.type("word ".repeat(200) + "\nend")
        assertEquals("1\n2", a.gutter)
        a.tapMenu(R.id.action_word_wrap)
        assertEquals("Word wrap on", toast())
        assertTrue(a.optionsMenu.findItem(R.id.action_word_wrap).isChecked)
        val rows = a.gutter.split("\n")
        assertTrue(rows.size > 3)
        assertEquals(listOf("1") + List(rows.size - 2) { "" } + "2", rows)
        // With wrap off again, the gutter returns to one row per line.
        a.tapMenu(R.id.action_word_wrap)
        assertEquals("Word wrap off", toast())
        assertFalse(a.optionsMenu.findItem(R.id.action_word_wrap).isChecked)
        assertEquals("1\n2", a.gutter)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun matchingBracketIsMarkedOnTheBracketBeforeTheCursor() {
        val a = launch().get()
        val e = a.editText
        // The cursor at 5 sits just after the '(' at index 4, whose match is the ')' at index 6.
        e.setText("xxxx(x)"); e.setSelection(5); idle()
        // picture() needs native graphics mode to produce real pixels. The window's decor view is
        // drawn so its coordinates match getLocationInWindow.
        val shot = a.window.decorView.picture()
        val at = IntArray(2).also { e.getLocationInWindow(it) }
        // The colour just below the line's top in the middle of each character's cell.
        val cells = e.text!!.indices.map { p ->
            val x = at[0] + e.paddingLeft + ((e.layout.getPrimaryHorizontal(p) + e.layout.getPrimaryHorizontal(p + 1)) / 2).toInt()
            shot.getPixel(x, at[1] + e.paddingTop + e.layout.getLineTop(0) + 1)
        }
        // Cell 0 is an unmarked 'x', so positions whose sampled colour differs from it are the
        // marked ones: exactly the two brackets.
        assertEquals(listOf(4, 6), cells.indices.filter { cells[it] != cells[0] })
    }

    @Test
    fun fileStatisticsDialogCountsTheText() {
        val a = launch().get()
        a.tapMenu(R.id.action_file_stats)
        // An empty text counts 0 lines and 0 words.
        assertTrue(message().startsWith("Lines: 0\n"))
        assertTrue(message().contains("Words: 0\n"))
        dialog().dismiss()
        // Lines are "ab", "" and "cd  é\tx" (7 characters), so the average (2+0+7)/3 is 3. The
        // words are ab, cd, é and x. The 11 characters include both newlines, and é takes 2 bytes
        // in UTF-8, giving 12 B.
        a.type("ab\n\ncd  é\tx")
        a.tapMenu(R.id.action_file_stats)
        assertEquals(
            "Lines: 3\nEmpty lines: 1\nLongest line: 7\nAverage line length: 3\nWords: 4\nCharacters: 11\n" +
                "Spaces: 2\nTabs: 1\nSize: 12 B\nLanguage: Plain text\nEncoding: UTF-8",
            message()
        )
    }

    @Test
    fun fontSizeDialogAppliesTenToThirtyKeepsItAndCancelRestores() {
        var a = launch().get()
        // textSize is in pixels, so dividing by scaledDensity gives sp. The lambda reads a, so it
        // follows the reassignment below.
        val sp = { a.editText.textSize / a.resources.displayMetrics.scaledDensity }
        assertEquals(16f, sp(), 0.01f)
        a.tapMenu(R.id.action_font_size)
        // SeekBar clamps progress above its maximum, which here means 30 sp. The size applies
        // while the dialog is still open, with its label showing "30 sp".
        dialogView<SeekBar>().progress = 99
        assertEquals(30f, sp(), 0.01f)
        assertTrue(dialog().window!!.decorView.all().any { (it as? TextView)?.text.toString() == "30 sp" })
        // OK keeps 30 sp. In the second dialog progress 0 gives 10 sp, and Cancel restores the 30
        // sp set when it opened.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle()
        a.tapMenu(R.id.action_font_size)
        dialogView<SeekBar>().progress = 0
        assertEquals(10f, sp(), 0.01f)
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); idle()
        assertEquals(30f, sp(), 0.01f)
        // A new launch still starts at 30 sp.
        a = launch().get()
        assertEquals(30f, sp(), 0.01f)
    }

    @Test
    fun aboutShowsVersionAndLicencesAndOpensThePrivacyPageOrSaysNoBrowser() {
        // The about text starts with the version and the licence list, and the support button is
        // hidden.
        val a = launch().get()
        a.tapMenu(R.id.action_about)
        val v = dialog().window!!.decorView
        val about = v.findViewById<TextView>(R.id.about_text).text.toString()
        assertTrue(about.startsWith("Version 1.3\n\nLicences\nFira Code font"))
        assertTrue(about.contains("Material Components for Android: Apache License 2.0"))
        assertEquals(View.GONE, v.findViewById<View>(R.id.support_button).visibility)
        // The privacy link sends an ACTION_VIEW intent for the privacy page.
        val link = v.findViewById<View>(R.id.privacy_link)
        link.performClick()
        val sent = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, sent.action)
        assertEquals("https://ixdeza.github.io/notepad/privacy.html", sent.dataString)
        // With checkActivities on, Robolectric fails any start that no registered activity can
        // take. The second click therefore finds no browser and ends in the toast.
        shadowOf(a.application).checkActivities(true)
        link.performClick()
        assertEquals("No browser found", toast())
    }

    @Test
    fun statusBarShowsLineColumnCountAndLanguage() {
        // The .py name gives Python in the status bar; "ab\ncd" counts 5 chars, the newline
        // included.
        val f = tmp.newFile("calc.py").apply { writeText("ab\ncd") }
        val a = launch(Intent(Intent.ACTION_VIEW, Uri.fromFile(f))).get()
        fun status(id: Int) = a.findViewById<TextView>(id).text.toString()
        assertEquals("Python", status(R.id.status_language))
        assertEquals("5 chars", status(R.id.status_count))
        a.editText.setSelection(4)
        a.editText.performClick()
        assertEquals("Ln 2, Col 2", status(R.id.status_position))
        // "xy" inserted at 4 gives 7 chars and moves the cursor to column 4.
        a.type("xy")
        assertEquals("7 chars", status(R.id.status_count))
        assertEquals("Ln 2, Col 4", status(R.id.status_position))
        // With no syntax the language field shows a dash.
        a.tapMenu(R.id.syntax_none)
        assertEquals("—", status(R.id.status_language))
    }
}

/** Robolectric's own line breaker keeps a paragraph on one row; this one wraps as if each character were 8 px wide. */
@Implements(value = LineBreaker::class, isInAndroidSdk = false)
internal class LineBreakerEvery8Px {
    companion object {
        /**
         * Every break list this shadow computes is kept here and looked up by the handle it
         * returned.
         */
        private val results = mutableListOf<IntArray>()

        @JvmStatic @Implementation
        fun nComputeLineBreaks(
            p: Long, text: CharArray, m: Long, length: Int, firstWidth: Float, firstCount: Int,
            restWidth: Float, tabs: FloatArray?, tab: Float, indents: Int,
        ): Long {
            // Characters per row come from restWidth, at least 1 so a narrow width still moves
            // forward; firstWidth is not used.
            val perRow = (restWidth / 8).toInt().coerceAtLeast(1)
            // Row ends are perRow, 2·perRow, ... and then length. With restWidth 800 and length
            // 250 that gives 100, 200, 250; text no longer than one row gives just [length].
            results += ((perRow until length step perRow) + length).toIntArray()
            // The handle is the 1-based index of the stored list, so the first handle is 1 rather
            // than 0.
            return results.size.toLong()
        }

        /**
         * The line count and each break offset are read back through that handle.
         */
        @JvmStatic @Implementation
        fun nGetLineCount(p: Long): Int = results[p.toInt() - 1].size

        @JvmStatic @Implementation
        fun nGetLineBreakOffset(p: Long, i: Int): Int = results[p.toInt() - 1][i]
    }
}
