/*
 * Removes the syntax highlighter's spans from the editor text when there is any.
 */
package com.ixdeza.notepad

internal suspend fun MainActivity.clearSyntaxHighlighting() {
        val editable = editText.text ?: return
        syntaxHighlighter.clearSyntaxSpans(editable)
    }
