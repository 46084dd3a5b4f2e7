/*
 * Tokenizes a text snapshot for highlighting in the activity's current language.
 */
package com.ixdeza.notepad

internal suspend fun MainActivity.tokenizeCurrentText(
        scheduledText: String
    ): List<SyntaxHighlighter.SyntaxToken> =
        syntaxHighlighter.tokenize(scheduledText, currentLanguage)
