/*
 * Line-level editing commands on an Editable, each finding the cursor's line by searching backward
 * and forward for '\n'. duplicateLine inserts a copy below and keeps the cursor's column,
 * deleteLine removes the line with one line break, and toggleComment adds or strips a
 * language-specific comment marker. Each returns without changes when the cursor is negative or
 * the text is empty.
 */
package com.ixdeza.notepad

import android.text.Editable
import android.text.Selection
import android.text.Spannable

class LineEditHelper {
    fun duplicateLine(text: Editable, cursor: Int) {
        if (cursor < 0 || text.isEmpty()) return
        val value = text.toString()
        // Searching from cursor - 1 finds the previous break, and +1 steps past it, turning "none
        // found" (-1) into 0; for "ab\ncd" with cursor 4 the start is 3.
        val start = value.lastIndexOf('\n', cursor - 1) + 1
        val endWithoutNewline = value.indexOf('\n', cursor).let { if (it == -1) value.length else it }
        val lineText = value.substring(start, endWithoutNewline)
        // Inserting "\n" plus the line at the line's end places the copy directly below: "ab\ncd"
        // becomes "ab\ncd\ncd".
        text.insert(endWithoutNewline, "\n$lineText")
        val offset = (cursor - start).coerceIn(0, lineText.length)
        // The cursor keeps its column in the copy: end 5 + 1 + offset 1 = 7, just after the copied
        // 'c'.
        Selection.setSelection(text, endWithoutNewline + 1 + offset)
    }

    fun deleteLine(text: Editable, cursor: Int) {
        if (cursor < 0 || text.isEmpty()) return
        val value = text.toString()
        val start = value.lastIndexOf('\n', cursor - 1) + 1
        val newlineIndex = value.indexOf('\n', cursor)
        // Including the trailing break removes the line and its newline together.
        val end = if (newlineIndex == -1) value.length else newlineIndex + 1
        // On the last line, also remove the preceding line break.
        val deleteStart = if (newlineIndex == -1 && start > 0) start - 1 else start
        // For "ab\ncd" with cursor 4 there is no later break, so deleteStart is 2 and "\ncd" is
        // removed, leaving "ab" with the cursor at 2.
        text.delete(deleteStart, end)
        Selection.setSelection(text, deleteStart.coerceAtMost(text.length))
    }

    fun toggleComment(text: Editable, cursor: Int, language: SyntaxHighlighter.Language) {
        if (cursor < 0 || text.isEmpty()) return
        if (language == SyntaxHighlighter.Language.MARKDOWN) return
        val value = text.toString()
        val start = value.lastIndexOf('\n', cursor - 1) + 1
        val end = value.indexOf('\n', cursor).let { if (it == -1) value.length else it }
        val line = value.substring(start, end)
        // The marker depends on the language, and MARKDOWN has none.
        val prefix = when (language) {
            SyntaxHighlighter.Language.HTML, SyntaxHighlighter.Language.XML -> "<!-- "
            SyntaxHighlighter.Language.SQL -> "-- "
            SyntaxHighlighter.Language.PYTHON, SyntaxHighlighter.Language.YAML -> "# "
            SyntaxHighlighter.Language.CSS,
            SyntaxHighlighter.Language.JS,
            SyntaxHighlighter.Language.PHP,
            SyntaxHighlighter.Language.JSON,
            SyntaxHighlighter.Language.CSV,
            SyntaxHighlighter.Language.NONE -> "// "
            SyntaxHighlighter.Language.MARKDOWN -> return
        }
        // Only HTML and XML use a closing marker, which wraps the line's end.
        val suffix = when (language) {
            SyntaxHighlighter.Language.HTML, SyntaxHighlighter.Language.XML -> " -->"
            else -> ""
        }
        // Only the exact prefix, including its trailing space, counts as commented; "<!-- a -->"
        // becomes "a", while "//a" gets a second marker.
        if (line.startsWith(prefix)) {
            var uncommented = line.substring(prefix.length)
            if (suffix.isNotEmpty() && uncommented.endsWith(suffix)) {
                uncommented = uncommented.substring(0, uncommented.length - suffix.length)
            }
            text.replace(start, end, uncommented)
        } else {
            text.replace(start, end, prefix + line + suffix)
        }
    }
}
