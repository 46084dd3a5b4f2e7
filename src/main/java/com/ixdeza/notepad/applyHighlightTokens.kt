package com.ixdeza.notepad

import android.view.View

/**
 * Token offsets come from scheduledText, so they only fit the editor while both strings are equal.
 */
internal suspend fun MainActivity.applyHighlightTokens(
        scheduledText: String,
        tokens: List<SyntaxHighlighter.SyntaxToken>
    ) {
        // Ignore results from an older highlight job if the text has changed meanwhile.
        if (editText.text.toString() != scheduledText) {
            return
        }

        // Re-apply syntax spans to the current editable text.
        val editable = editText.text ?: return
        syntaxHighlighter.applyTokens(editable, tokens)
        // Re-apply search highlights on top while the search bar shows valid results.
        if (searchBar.visibility == View.VISIBLE &&
            searchResultsValid &&
            searchManager.hasResults()) {
            applySearchSpans()
        }
    }
