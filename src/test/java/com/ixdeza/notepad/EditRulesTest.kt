/*
 * Tests the editing rules on plain SpannableStringBuilder text: UndoRedoManager's merging,
 * amendments and history limit, AutoFormatHelper's tag closing, Enter handling and bracket
 * pairing, LineEditHelper's line commands and comment toggling, and LineNumberGutter's row labels.
 * The helpers replay changes as position, removed text and inserted text, the same triples the
 * manager gets at runtime. Expected strings mark the caret with "|".
 */
package com.ixdeza.notepad

import android.text.Editable
import android.text.Selection
import android.text.SpannableStringBuilder
import com.ixdeza.notepad.SyntaxHighlighter.Language
import com.ixdeza.notepad.UndoRedoManager.Amendment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EditRulesTest {
    /** The text with "|" at the cursor, or the plain text when no cursor was set. */
    private fun Editable.shown(): String {
        // Selection.getSelectionStart returns -1 when no selection was ever set, which tells cases
        // that never placed a caret apart from ones that did.
        val at = Selection.getSelectionStart(this)
        return if (at < 0) toString() else "${substring(0, at)}|${substring(at)}"
    }

    /** Replaces [pos, pos + removed) by inserted and records it, as the editor's watcher does. */
    private fun UndoRedoManager.edit(text: Editable, pos: Int, removed: Int, inserted: String) {
        // The removed text is read before replace changes it, since record needs the old text to
        // undo the change.
        val old = text.substring(pos, pos + removed)
        text.replace(pos, pos + removed, inserted)
        record(pos, old, inserted)
    }

    @Test
    fun typingMergesIntoWordsAndDeletionsIntoOneStep() {
        val undo = UndoRedoManager()
        val text = SpannableStringBuilder()
        "ab c".forEach { undo.edit(text, text.length, 0, it.toString()) }
        undo.edit(text, 4, 0, "yz") // a paste right after a typed char joins it
        // Three steps result: "ab", the space, and "c" joined by the pasted "yz"; the first undo
        // removes "cyz" and puts the cursor back at 3, where that step began.
        assertTrue(undo.undo(text))
        assertEquals("ab " to 3, text.toString() to undo.lastResultCursor)
        undo.undo(text)
        assertEquals("ab", text.toString())
        undo.undo(text)
        assertEquals("", text.toString())
        assertFalse(undo.undo(text))

        val back = SpannableStringBuilder("abcd")
        val del = UndoRedoManager()
        // The backspaces at 3 then 2 form one step and the two forward deletes at 0 another;
        // undoing the backspace step restores "cd" and leaves the cursor at 4, after the restored
        // text.
        del.edit(back, 3, 1, "")
        del.edit(back, 2, 1, "") // backspace
        del.edit(back, 0, 1, "")
        del.edit(back, 0, 1, "") // forward delete
        del.undo(back)
        assertEquals("ab", back.toString())
        del.undo(back)
        assertEquals("abcd" to 4, back.toString() to del.lastResultCursor)
        assertFalse(del.canUndo())
    }

    @Test
    fun amendmentsFoldIntoTheTypedCharAndUndoRestoresTheCursor() {
        val undo = UndoRedoManager()
        val text = SpannableStringBuilder("abcd")
        undo.edit(text, 2, 0, "f")
        // "(" typed at 3, its ")" auto-inserted at 4; the caret sits between them.
        text.insert(3, "()")
        undo.recordWithAmendments(3, "", "(", listOf(Amendment(4, "", ")")), cursorAfter = 4, cursorBefore = 3)
        // The "(" step continues the typed "f", so one undo removes f, "(" and the inserted ")"
        // together, returning the cursor to 2 where f was typed. Redo puts it at cursorAfter 4,
        // between the brackets.
        undo.undo(text)
        assertEquals("abcd" to 2, text.toString() to undo.lastResultCursor)
        undo.redo(text)
        assertEquals("abf()cd" to 4, text.toString() to undo.lastResultCursor)
        undo.edit(text, 4, 0, "x") // not merged into the auto-paired step
        undo.undo(text)
        assertEquals("abf()cd", text.toString())

        // Skip-over: the typed ")" removed again records nothing.
        val skip = UndoRedoManager()
        skip.recordWithAmendments(5, "", ")", listOf(Amendment(5, ")", "")))
        assertFalse(skip.canUndo())

        // Backspace of "(" that also took its ")".
        val pair = SpannableStringBuilder("a")
        val del = UndoRedoManager()
        // Both removals sit at 1 because ")" moves down once "(" is gone; undo restores both and
        // puts the cursor at cursorBefore 2, between the brackets.
        del.recordWithAmendments(1, "(", "", listOf(Amendment(1, ")", "")), cursorAfter = 1, cursorBefore = 2)
        del.undo(pair)
        assertEquals("a()" to 2, pair.toString() to del.lastResultCursor)

        // An amendment elsewhere becomes a step of its own.
        val apart = SpannableStringBuilder("x-----y")
        val sep = UndoRedoManager()
        // Undo takes back the later step, the "y", first.
        sep.recordWithAmendments(0, "", "x", listOf(Amendment(6, "", "y")))
        sep.undo(apart)
        assertEquals("x-----", apart.toString())
        sep.undo(apart)
        assertEquals("-----", apart.toString())
    }

    @Test
    fun historyKeeps100StepsAndANewEditDropsRedo() {
        val undo = UndoRedoManager()
        val text = SpannableStringBuilder()
        // Each space is a step of its own, so 101 are recorded and the oldest is dropped once the
        // history holds 100; that first space can no longer be undone.
        repeat(101) { undo.edit(text, it, 0, " ") }
        repeat(100) { assertTrue(undo.undo(text)) }
        assertFalse(undo.undo(text))
        assertEquals(" ", text.toString())
        assertTrue(undo.redo(text))
        undo.edit(text, 0, 0, "z")
        assertFalse(undo.canRedo())
        // pendingRemoved is the slice of count characters from start, so ("abc", 1, 2) gives "bc"
        // and a count of 0 gives an empty string.
        undo.beforeChange("abc", 1, 2)
        assertEquals("bc", undo.pendingRemoved)
        undo.beforeChange("abc", 1, 0)
        assertEquals("", undo.pendingRemoved)
    }

    @Test
    fun autoCloseTagClosesOnlyAnOpenNonVoidTagOutsideStrings() {
        val helper = AutoFormatHelper()
        val div = SpannableStringBuilder("<div class=\"a\">")
        // 14 is the index of the just-typed '>'; the closing tag goes after it and the caret stays
        // between the tags.
        assertTrue(helper.tryAutoCloseTag(div, 14))
        assertEquals("<div class=\"a\">|</div>", div.shown())
        val refused = listOf(
            "<br>" to 3, "<a title=\">" to 10, "<p/>" to 3, "</p>" to 3, "<p>x</p>" to 2,
            "<p><p></p>" to 5, "a->b" to 2, "<a-b>" to 4, "<p >" to 3
        )
        // Each pair is a text and the index of its just-typed '>'; every one must be refused.
        for ((text, at) in refused) {
            assertFalse(text, helper.tryAutoCloseTag(SpannableStringBuilder(text), at))
        }
    }

    /** Enter pressed between before and after, handled as the editor does. */
    private fun enter(before: String, after: String, language: Language): String {
        // The newline is already in the text at before.length, the index handed to both helpers;
        // indenting is tried only if pair expansion declines.
        val text = SpannableStringBuilder("$before\n$after")
        val helper = AutoFormatHelper()
        if (!helper.tryExpandPair(text, before.length, language)) helper.tryAutoIndent(text, before.length, language)
        return text.shown()
    }

    @Test
    fun enterExpandsPairsAndIndentsAfterOpenersPerLanguage() {
        // The indent adds four spaces to the line's own leading whitespace, so "  f() {" gives six
        // spaces and "\t{" gives a tab plus four. A trailing ':' indents in CSS but not in JS, and
        // NONE leaves the text as typed.
        assertEquals("  f() {\n      |\n  }", enter("  f() {", "}", Language.JS))
        assertEquals("<div>\n    |\n</div>", enter("<div>", "</div>", Language.HTML))
        assertEquals("<div>\n    |</span>", enter("<div>", "</span>", Language.XML))
        assertEquals("\t{\n\t    | }", enter("\t{", " }", Language.PHP))
        assertEquals("a:\n    |", enter("a:", "", Language.CSS))
        assertEquals("a:\n", enter("a:", "", Language.JS))
        assertEquals("def f():\n", enter("def f():", "", Language.PYTHON))
        assertEquals("{\n}", enter("{", "}", Language.NONE))
    }

    /** The char at pos was just typed (replacing selected, if given), handled as the editor does. */
    private fun typed(text: String, pos: Int, selected: String? = null): String {
        val e = SpannableStringBuilder(text)
        val helper = AutoFormatHelper()
        val ch = text[pos]
        // A closing char that is skipped over is done; otherwise an opening char is paired, or
        // wraps the selection when selected is given. A quote is in both sets, so it first tries
        // to skip and then to pair.
        if (!(ch in AutoFormatHelper.CLOSING_CHARS && helper.trySkipOver(e, pos, ch)) && ch in AutoFormatHelper.OPENING_CHARS) {
            if (selected != null) helper.tryWrapSelection(e, pos, ch, selected) else helper.tryAutoPair(e, pos, ch)
        }
        return e.shown()
    }

    @Test
    fun pairsAreClosedSkippedWrappedAndDeletedTogether() {
        assertEquals("f(|)", typed("f(", 1))
        assertEquals("()|", typed("())", 1))
        assertEquals("\"\"|", typed("\"\"\"", 1))
        assertEquals("\"|\"\"", typed("\"\"", 0)) // not swallowed by an unrelated quote
        // A quote right after a word character is left alone, both for pairing and for wrapping a
        // selection; "[" with "abc" selected wraps it and leaves the caret before "]".
        assertEquals("it'", typed("it'", 2))
        assertEquals("[abc|]", typed("[", 0, "abc"))
        assertEquals("x'", typed("x'", 1, "abc"))

        val helper = AutoFormatHelper()
        val text = SpannableStringBuilder("a)")
        // Runs after the opener is gone: it removes the matching closer now at that index, and
        // refuses when the char there is another closer or there is none.
        assertTrue(helper.tryDeletePair(text, '(', 1))
        assertEquals("a|", text.shown())
        assertFalse(helper.tryDeletePair(SpannableStringBuilder("a]"), '(', 1))
        assertFalse(helper.tryDeletePair(SpannableStringBuilder("a"), '(', 1))
    }

    @Test
    fun lineEditsWorkOnTheCursorLine() {
        val helper = LineEditHelper()
        fun run(text: String, cursor: Int, action: (Editable, Int) -> Unit) =
            SpannableStringBuilder(text).also { action(it, cursor) }.shown()
        // The copy goes below and the caret moves to the same column in it; on empty text nothing
        // changes and no caret is set.
        val dup = helper::duplicateLine
        assertEquals("ab\ncd\nc|d", run("ab\ncd", 4, dup))
        assertEquals("ab\nab|\ncd", run("ab\ncd", 2, dup))
        assertEquals("", run("", 0, dup))
        // Deleting the last line also removes the newline before it, leaving the caret at the end
        // of the line above.
        val del = helper::deleteLine
        assertEquals("ab\n|ef", run("ab\ncd\nef", 4, del))
        assertEquals("ab|", run("ab\ncd", 5, del))
        assertEquals("|", run("ab", 1, del))

        fun comment(text: String, language: Language) =
            SpannableStringBuilder(text).also { helper.toggleComment(it, text.length, language) }.toString()
        // The cursor is at the end, so only the last line is toggled and "a" stays as it is. Each
        // language uses its own marker, and Markdown has none, so its text does not change.
        assertEquals("a\n// b", comment("a\nb", Language.JS))
        assertEquals("a\nb", comment("a\n// b", Language.JS))
        assertEquals("<!-- b -->", comment("b", Language.HTML))
        assertEquals("b", comment("<!-- b -->", Language.XML))
        assertEquals("-- b", comment("b", Language.SQL))
        assertEquals("# b", comment("b", Language.YAML))
        assertEquals("b", comment("b", Language.MARKDOWN))
    }

    @Test
    fun gutterNumbersLogicalLinesAndMarksBookmarks() {
        // Lines are numbered from 1, and a bookmarked line gets a "►" prefix.
        assertEquals(listOf("1", "►2", "3"), LineNumberGutter.buildLogicalRows(3, setOf(2)))
        // An empty count still gives one row "1". Below, row starts 0, 3, 7, 8 and 10 split
        // "abcdef" into two rows, give the empty line one row and split "ghij" into two; only each
        // line's first row is numbered.
        assertEquals(listOf("1"), LineNumberGutter.buildLogicalRows(0, emptySet()))
        // Wrapped rows get no number; an empty line still does.
        assertEquals(
            listOf("1", "", "►2", "3", ""),
            LineNumberGutter.buildVisualRows("abcdef\n\nghij", intArrayOf(0, 3, 7, 8, 10), setOf(2))
        )
    }
}
