/*
 * Drives MainActivity's editor through smart typing, code-toolbar undo and redo, toolbar symbols
 * and line commands. type inserts one character at a time at the selection start, so each
 * keystroke goes through the editor's text listeners as in live typing; reset sets the text and
 * puts the caret at its end. tool finds a toolbar child by its label or content description,
 * clicks it and runs queued work.
 */
package com.ixdeza.notepad

import android.content.Context
import android.widget.Button
import android.widget.LinearLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class EditingJobsTest {
    private fun MainActivity.type(s: String) = s.forEach { editText.text!!.insert(editText.selectionStart, it.toString()) }
    private fun MainActivity.reset(s: String = "") { editText.setText(s); editText.setSelection(s.length) }
    private val MainActivity.shown get() = editText.text.toString()
    private val MainActivity.caret get() = editText.selectionStart

    /** A code-toolbar button, found by its label or its description. */
    private fun MainActivity.tool(label: String) = findViewById<LinearLayout>(R.id.code_toolbar_buttons)
        .let { bar -> (0 until bar.childCount).map(bar::getChildAt) }
        .first { (it as? Button)?.text?.toString() == label || it.contentDescription?.toString() == label }
        .also { it.performClick(); idle(1) }

    @Test
    fun smartTyping() {
        val a = launch().get()
        a.tapMenu(R.id.syntax_html)
        a.type("<div>")
        assertEquals("<div></div>", a.shown)
        a.type("\n")
        assertEquals("<div>\n    \n</div>", a.shown)
        a.reset(); a.type("<br>")                   // void tag: never closed
        assertEquals("<br>", a.shown)

        a.tapMenu(R.id.syntax_js)
        // Enter after "{" in JS adds four spaces; with nothing after the brace no closing line is
        // made.
        a.reset("if (x) {"); a.type("\n")
        assertEquals("if (x) {\n    ", a.shown)
        a.reset(); a.type("f(")
        assertEquals("f()", a.shown)
        a.type(")")                                 // skips over the closer
        assertEquals("f()" to 3, a.shown to a.caret)
        a.type("[")
        a.editText.text!!.delete(3, 4)              // backspace on "[" removes "]" too
        assertEquals("f()", a.shown)
        // Typing a quote over a selection wraps the selection instead of replacing it.
        a.reset("abc"); a.editText.setSelection(0, 3)
        a.editText.text!!.replace(0, 3, "\"")
        assertEquals("\"abc\"", a.shown)

        // Each tap turns an option off and stores false under its key in the "settings"
        // preferences; a new launch reads them back, so its menu items start unchecked.
        a.tapMenu(R.id.auto_close_tags_item)
        a.tapMenu(R.id.auto_pairs_item)
        a.tapMenu(R.id.auto_indent_item)
        val prefs = a.getSharedPreferences("settings", Context.MODE_PRIVATE)
        for (key in listOf("auto_close_tags", "auto_pairs", "auto_indent")) assertFalse(prefs.getBoolean(key, true))
        // With the options off, Enter after "{" adds no indent and "(" gets no closer.
        a.reset("{"); a.type("\n(")
        assertEquals("{\n(", a.shown)
        a.tapMenu(R.id.syntax_html); a.reset(); a.type("<b>")
        assertEquals("<b>", a.shown)
        val menu = launch().get().optionsMenu
        for (id in listOf(R.id.auto_close_tags_item, R.id.auto_pairs_item, R.id.auto_indent_item))
            assertFalse(menu.findItem(id).isChecked)
    }

    @Test
    fun undoRedoFromCodeToolbar() {
        val a = launch().get()
        a.tool(a.getString(R.string.undo))
        assertEquals(a.getString(R.string.nothing_to_undo), ShadowToast.getTextOfLatestToast())
        a.type("hello (")                           // a word, a space, an auto-closed pair
        assertEquals("hello ()", a.shown)
        // The auto-closed pair is one undo step, the space another and "hello" a third; redo
        // replays the same steps, leaving the caret at the end of each.
        a.tool(a.getString(R.string.undo))
        assertEquals("hello ", a.shown)
        a.tool(a.getString(R.string.undo))
        a.tool(a.getString(R.string.undo))
        assertEquals("", a.shown)
        a.tool(a.getString(R.string.redo))
        assertEquals("hello" to 5, a.shown to a.caret)
        a.tool(a.getString(R.string.redo))
        a.tool(a.getString(R.string.redo))
        assertEquals("hello ()", a.shown)
        a.tool(a.getString(R.string.redo))
        assertEquals(a.getString(R.string.nothing_to_redo), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun codeToolbarSymbolsAndLineEdits() {
        val a = launch().get()
        a.tool(a.getString(R.string.delete_line))   // nothing to delete in an empty editor
        assertEquals("", a.shown)
        // Tab inserts four spaces and symbols go in at the caret; with 4 to 6 selected, "="
        // replaces "<;".
        a.tool("Tab"); a.tool("<"); a.tool(";")
        assertEquals("    <;", a.shown)
        a.editText.setSelection(4, 6)
        a.tool("=")
        assertEquals("    =", a.shown)

        // Line commands act on the caret's line: duplicate copies "one", delete removes the copy,
        // and comment toggles "// " on the line.
        a.reset("one\ntwo"); a.editText.setSelection(1)
        a.tool(a.getString(R.string.duplicate_line))
        assertEquals("one\none\ntwo", a.shown)
        a.tool(a.getString(R.string.delete_line))
        assertEquals("one\ntwo", a.shown)
        a.editText.setSelection(0)
        a.tool(a.getString(R.string.comment))
        assertEquals("// one\ntwo", a.shown)
        a.tool(a.getString(R.string.comment))
        assertEquals("one\ntwo", a.shown)
    }
}
