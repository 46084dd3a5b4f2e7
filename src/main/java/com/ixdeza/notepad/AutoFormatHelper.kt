package com.ixdeza.notepad

import android.text.Editable
import android.text.Selection
import android.text.Spannable

/**
 * Encapsulates all "smart typing" behaviour for code editing:
 *   - Auto-close pairs: `(` `[` `{` `"` `'` `` ` ``
 *   - Auto-close HTML/XML tags on `>`
 *   - Auto-indent and pair expansion on Enter
 *   - Skip-over when typing a closing char that's already adjacent
 *   - Delete the closer together with its opener on backspace
 *   - Wrap selection in matching pair when a bracket is typed
 *
 * Operates on an Editable in place.
 *
 * All methods early-return without side-effects if no smart behaviour applies.
 */
class AutoFormatHelper(private val voidTags: Set<String> = DEFAULT_VOID_TAGS) {

    companion object {
        /**
         * HTML5 void (self-closing) tag names; these are never auto-closed.
         */
        val DEFAULT_VOID_TAGS: Set<String> = setOf(
            "br", "hr", "img", "input", "meta", "link", "source", "area",
            "base", "col", "embed", "param", "track", "wbr"
        )

        // Opening char -> matching closing char for brackets and quotes.
        private val PAIRS: Map<Char, Char> = mapOf(
            '(' to ')',
            '[' to ']',
            '{' to '}',
            '"' to '"',
            '\'' to '\'',
            '`' to '`'
        )

        val OPENING_CHARS: Set<Char> = PAIRS.keys
        /**
         * Quotes are included because their closer equals their opener.
         */
        val CLOSING_CHARS: Set<Char> = PAIRS.values.toSet()

        /** Languages where the open-tag pattern `<foo>` triggers expand-on-Enter. */
        private val TAG_EXPAND_LANGUAGES = setOf(
            SyntaxHighlighter.Language.HTML,
            SyntaxHighlighter.Language.XML,
            SyntaxHighlighter.Language.PHP  // PHP allows HTML inline
        )

        /** Languages where `{...}` expand-on-Enter applies. */
        private val BRACE_EXPAND_LANGUAGES = setOf(
            SyntaxHighlighter.Language.CSS,
            SyntaxHighlighter.Language.JS,
            SyntaxHighlighter.Language.PHP,
            SyntaxHighlighter.Language.JSON
        )

        // Quote chars are special because their open == close char.
        private val QUOTE_CHARS = setOf('"', '\'', '`')

        private fun isQuote(ch: Char) = ch in QUOTE_CHARS
        private fun closingFor(ch: Char): Char? = PAIRS[ch]
    }

    /**
     * Auto-close a freshly-typed '>' when it ends an opening HTML/XML tag.
     *
     * The user's flow:
     *   1. types `<div` → displays `<div`
     *   2. types `>`    → with auto-close, displays `<div></div>` and cursor
     *      between `>` and `</div>`. Without auto-close, plain `<div>`.
     *
     * We deliberately ignore '>' that's part of a closing tag, an arrow,
     * or inside an existing string.
     *
     * Returns true if we modified the text.
     */
    fun tryAutoCloseTag(text: Editable, closeBracketPos: Int): Boolean {
        // closeBracketPos is the position of the '>' that was just typed.
        val tagName = openTagNameBefore(text, closeBracketPos) ?: return false

        // Tag name must be all-alnum so we don't auto-close on arrows
        // (`a-->b`), comparisons (`a > b`), or random fragment text.
        if (!tagName.all { it.isLetterOrDigit() }) return false

        // Lowercased so void tags are matched regardless of how they were typed.
        if (tagName.lowercase() in voidTags) return false

        // Walk back to the opening '<' to do a quick "is the '>' inside
        // a string literal?" check: track the open quote between '<' and
        // the '>'. If one is still open, we're inside a string.
        val openTagStart = tagStartBefore(text, closeBracketPos)
        var quoteChar: Char? = null
        var i = openTagStart + 1
        while (i < closeBracketPos) {
            val c = text[i]
            // Skips the backslash and the character it escapes, so an escaped quote such as `\"`
            // neither opens nor closes a string. This can step past the '>', which only ends the
            // loop.
            if (c == '\\') { i += 2; continue }
            // Only double and single quotes are tracked. While one kind is open, the other kind is
            // plain text, so `"it's"` leaves no quote open.
            if (quoteChar == null && (c == '"' || c == '\'')) quoteChar = c
            else if (quoteChar != null && c == quoteChar) quoteChar = null
            i++
        }
        if (quoteChar != null) return false

        // Only fire when the buffer has more `<tag` opens than `</tag` closes.
        if (!hasUnclosedOpenTag(text, tagName)) return false

        // Look-ahead: if the very next chars are exactly "</tagName", we're
        // likely editing an existing close tag, not opening a new one.
        if (closeBracketPos + 1 < text.length) {
            // The slice covers "</" plus the tag name. For `div` with '>' at 10 it is text[11,
            // 16), five chars. Near the end of the buffer it is clipped shorter, so the prefix
            // checks below fail.
            val nextSlice = text.subSequence(
                closeBracketPos + 1,
                (closeBracketPos + tagName.length + 3).coerceAtMost(text.length)
            )
            val closePrefix = "</$tagName"
            if (nextSlice.startsWith(closePrefix)) return false
            // `startsWith` is case-sensitive. This second check catches a tag typed as `DIV` that
            // is followed by an existing lowercase `</div`.
            if (nextSlice.startsWith("</${tagName.lowercase()}")) return false
        }

        val closeTag = "</$tagName>"
        text.insert(closeBracketPos + 1, closeTag)
        // Places the cursor between the typed '>' and the inserted close tag. For '>' at 4 in
        // `<div>`, it lands at 5, before `</div>`.
        Selection.setSelection(text, closeBracketPos + 1)
        return true
    }

    /**
     * Insert auto-indent when the user pressed Enter and the previous char
     * (just before the newline that was inserted) is one that signals a
     * structural start. Behaviour depends on the active language:
     *
     *   - JS / JSON / PHP: triggered by `{`
     *   - CSS: triggered by `{` (rule body) or `:` (property:value)
     *   - HTML / XML: triggered by `>`
     *   - CSV / Markdown / SQL / Python / YAML: no block structure → skip
     *   - NONE: no highlighting → no language signal → skip
     *
     * Inserts `<currentIndent><4 spaces>` after the newline and places the
     * cursor at its end. Existing-indent inheritance: copies the leading
     * whitespace from the line where the trigger lives so the cursor's new
     * line begins with that base + 4 spaces.
     */
    fun tryAutoIndent(
        text: Editable,
        newlinePos: Int,
        language: SyntaxHighlighter.Language
    ): Boolean {
        if (language == SyntaxHighlighter.Language.NONE) return false
        // Guards the read of text[newlinePos - 1].
        if (newlinePos <= 0) return false

        val triggerChar = text[newlinePos - 1]
        // Pick the trigger char set per-language. Python intentionally
        // returns false on every char — we don't do bracketed-block
        // auto-indent for things that don't have curly-bracket nesting.
        val triggers: Set<Char> = when (language) {
            // This `when` is an expression with no else branch, so every Language value must be
            // listed. NONE is listed even though it already returned above.
            SyntaxHighlighter.Language.JS,
            SyntaxHighlighter.Language.JSON,
            SyntaxHighlighter.Language.PHP  -> setOf('{')
            SyntaxHighlighter.Language.CSS  -> setOf('{', ':')
            SyntaxHighlighter.Language.HTML,
            SyntaxHighlighter.Language.XML  -> setOf('>')
            SyntaxHighlighter.Language.CSV,
            SyntaxHighlighter.Language.MARKDOWN,
            SyntaxHighlighter.Language.SQL,
            SyntaxHighlighter.Language.PYTHON,
            SyntaxHighlighter.Language.YAML,
            SyntaxHighlighter.Language.NONE -> return false
        }
        if (triggerChar !in triggers) return false

        // Walk back to line start to find the base indent.
        var lineStart = newlinePos - 1
        while (lineStart > 0 && text[lineStart - 1] != '\n') lineStart--
        val baseIndentBuilder = StringBuilder()
        var i = lineStart
        // Stops at the first non-blank character. The trigger char at newlinePos - 1 is never
        // blank, so the indent ends before it.
        while (i < newlinePos && (text[i] == ' ' || text[i] == '\t')) {
            baseIndentBuilder.append(text[i])
            i++
        }
        // Four spaces are appended even when the base indent uses tabs, so a tab-indented line
        // yields a mix such as "\t" plus four spaces.
        val indent = baseIndentBuilder.toString() + "    "

        // Example: for `  a{` followed by a newline at 4, the indent is six spaces inserted at 5,
        // and the cursor ends at 11.
        text.insert(newlinePos + 1, indent)
        Selection.setSelection(text, newlinePos + 1 + indent.length)
        return true
    }

    /**
     * Midline expansion: fires when the user pressed Enter and the char
     * immediately before the newline was an opener AND the text
     * immediately after the newline is the matching closer.
     *
     * What pairs are recognised:
     *   `{` ↔ `}`  — CSS / JS / PHP / JSON
     *   `<body>` ↔ `</body>` — HTML / XML / PHP (matching tag name)
     *
     * Inserts an indented middle line (base indent + 4 spaces) followed by
     * a newline and the base indent before the closer.
     *
     * Cursor placement: after the inserted indent + 4 spaces on the
     * middle line.
     *
     * Returns true if a midline expansion was performed (caller can then
     * skip its own per-character logic).
     */
    fun tryExpandPair(
        text: Editable,
        newlinePos: Int,
        language: SyntaxHighlighter.Language
    ): Boolean {
        if (newlinePos <= 0) return false
        // At least one character must follow the newline to compare against a closer.
        if (newlinePos + 1 >= text.length) return false

        val prevChar = text[newlinePos - 1]

        // `<...>` ↔ `</tag>` midline expansion for HTML-family.
        if (prevChar == '>' && language in TAG_EXPAND_LANGUAGES) {
            // prevChar is the '>' that just closed an opening tag.
            val tagName = openTagNameBefore(text, newlinePos - 1) ?: return false
            // Only names that look like ours — skip empty / weird inputs.
            if (!isValidExpandTagName(tagName)) return false

            // Need to see `</` + matching tag name after the newline.
            // After Enter, text[newlinePos + 1] should be '<', then '/',
            // then letters that match tagName case-insensitively.
            if (text.get(newlinePos + 1) != '<') return false
            // Guards the read of text[newlinePos + 2] when the buffer ends right after '<'.
            if (newlinePos + 2 >= text.length) return false
            if (text.get(newlinePos + 2) != '/') return false

            // Read the closing tag name forward.
            val closeName = readTagNameForward(text, newlinePos + 3) ?: return false
            // The closer's name may contain '-', '_' or ':', and nothing after it is checked, so
            // `</div` without '>' still matches.
            if (!tagName.equals(closeName, ignoreCase = true)) return false
        } else {
            // The generic `{` ↔ `}` case.
            if (prevChar != '{' || language !in BRACE_EXPAND_LANGUAGES) return false
            // The '}' must sit directly after the newline; any whitespace in between prevents
            // expansion.
            if (text.get(newlinePos + 1) != '}') return false
        }

        // Walk back to line start, capture base indent.
        var lineStart = newlinePos - 1
        while (lineStart > 0 && text[lineStart - 1] != '\n') lineStart--
        val baseIndentBuilder = StringBuilder()
        var i = lineStart
        while (i < newlinePos && (text[i] == ' ' || text[i] == '\t')) {
            baseIndentBuilder.append(text[i])
            i++
        }
        val baseIndent = baseIndentBuilder.toString()
        val inner = baseIndent + "    "

        // Insert "<base><4 spaces>\n<base>" right after the existing newline.
        // The cursor lands at the end of the indented middle line so the
        // user starts typing with one tab level.
        text.insert(newlinePos + 1, "$inner\n$baseIndent")
        Selection.setSelection(text, newlinePos + 1 + inner.length)
        return true
    }

    /**
     * After the user typed `ch` (one of `(`, `[`, `{`, `"`, `'`, "`") at
     * `pos`, insert the matching close char immediately after it and put
     * the cursor between them.
     *
     * Returns true if we inserted something.
     */
    fun tryAutoPair(text: Editable, pos: Int, ch: Char): Boolean {
        val closer = closingFor(ch) ?: return false

        // Don't auto-pair quotes next to word characters
        // (e.g. user is typing `it's` and would type a `'` mid-word).
        if (isQuote(ch) && !canPlaceQuote(text.toString(), pos)) return false

        text.insert(pos + 1, closer.toString())
        Selection.setSelection(text, pos + 1)
        return true
    }

    /**
     * If the user typed `ch` and the char right after it IS the same
     * closer, drop the typed char and advance the cursor past the
     * existing one instead of duplicating.
     *
     * @param pos position of the char just typed
     * @param ch the char that was just typed
     * @return true if we skipped
     */
    fun trySkipOver(text: Editable, pos: Int, ch: Char): Boolean {
        if (pos + 1 >= text.length) return false
        if (text[pos + 1] != ch) return false
        // For quotes: only skip if the char BEFORE is also the same quote
        // (i.e. we just typed the closer of a pair we earlier auto-inserted).
        // For brackets: just check adjacency.
        if (isQuote(ch)) {
            // A quote is skipped only inside an adjacent `""` pair. This keeps a quote typed
            // before an unrelated quote from being swallowed.
            if (pos <= 0 || text[pos - 1] != ch) return false
        } else {
            // Openers such as '(' are never skipped; only closing chars are.
            if (ch !in CLOSING_CHARS) return false
        }
        // Removing the typed char shifts the existing closer to `pos`, so `pos + 1` puts the
        // cursor just past it.
        text.delete(pos, pos + 1)
        Selection.setSelection(text, pos + 1)
        return true
    }

    /**
     * Backspace handler. If the char being deleted is an opener AND the char
     * right after the cursor is the matching closer, delete that closer too.
     *
     * @return true when we extended a normal single-char deletion.
     */
    fun tryDeletePair(text: Editable, deletedChar: Char, pos: Int): Boolean {
        val closer = closingFor(deletedChar) ?: return false
        // `pos` is where the deleted opener was, so the closer has moved to `pos`. At end of
        // buffer there is nothing to remove.
        if (pos >= text.length) return false
        if (text[pos] != closer) return false
        text.delete(pos, pos + 1)
        Selection.setSelection(text, pos)
        return true
    }

    /**
     * After the user typed `ch` at `pos` while text was selected (typing
     * the opener replaced the selection), re-insert the selected text right
     * after the opener followed by the matching closer:
     *   text: BEFORE[opener + selected + closer]AFTER
     * Cursor lands right after the selected text.
     */
    fun tryWrapSelection(
        text: Editable,
        pos: Int,
        ch: Char,
        selected: CharSequence
    ): Boolean {
        val closer = closingFor(ch) ?: return false
        // Quote wrapping follows the same word-boundary rule as auto-pairing.
        if (isQuote(ch) && !canPlaceQuote(text.toString(), pos)) return false
        val afterOpener = pos + 1
        text.insert(afterOpener, selected)
        text.insert(afterOpener + selected.length, closer.toString())
        Selection.setSelection(text, afterOpener + selected.length)
        return true
    }

    // ---- Internal helpers ----

    /** Walks backward from `gtPos` looking for the start `<` of the open tag. */
    private fun openTagNameBefore(text: Editable, gtPos: Int): String? {
        var i = gtPos - 1
        while (i >= 0) {
            val c = text[i]
            if (c == '<') break
            // Stop at '>' which signals we already finished a tag earlier.
            if (c == '>') return null
            // A space right before the '>' is not accepted.
            if (c == ' ' && i == gtPos - 1) return null
            i--
        }
        if (i < 0) return null
        // Extract `<tagName ...>` content from text[i..gtPos)
        val raw = text.subSequence(i + 1, gtPos).toString()
        if (raw.startsWith("/")) return null  // closing tag
        // Self-closing tag — don't auto-close a `/>` we just typed.
        if (raw.endsWith("/")) return null
        // `<>` yields an empty raw string and no name.
        if (raw.isEmpty()) return null
        // First token (name), split on whitespace or '/'.
        val tokens = raw.split(Regex("[\\s/]"))
        // Splitting on whitespace or '/' keeps only the name. `div class="x"` gives `div`, and `<
        // div` gives an empty first token and so null.
        val tag = tokens[0]
        return if (tag.isEmpty()) null else tag
    }

    /** Walks backward from `gtPos` to find the position of `<`. */
    private fun tagStartBefore(text: Editable, gtPos: Int): Int {
        var i = gtPos - 1
        while (i >= 0 && text[i] != '<') i--
        return i
    }

    /** Read a tag name starting at `startPos` (after the `/` of a `</`). */
    private fun readTagNameForward(text: Editable, startPos: Int): String? {
        if (startPos < 0 || startPos >= text.length) return null
        val sb = StringBuilder()
        var i = startPos
        while (i < text.length && isNameChar(text[i])) {
            sb.append(text[i]); i++
        }
        return if (sb.isEmpty()) null else sb.toString()
    }

    /**
     * Also accepts '-', '_' and ':' so names like `my-tag` or `xs:element` are read whole.
     */
    private fun isNameChar(c: Char): Boolean =
        c.isLetterOrDigit() || c == '-' || c == '_' || c == ':'

    /**
     * Validates that expand-on-Enter isn't fired for empty tag names, names
     * with characters outside letters, digits, `-`, `_`, `:`, or void tags.
     */
    private fun isValidExpandTagName(name: String): Boolean {
        if (name.isEmpty()) return false
        if (!name.all { isNameChar(it) }) return false
        // Compared lowercased so `BR` or `Img` count as void too.
        if (name.lowercase() in voidTags) return false
        return true
    }

    /**
     * Heuristic: scans the buffer for `<tagName ...>` opens vs `</tagName>`
     * closes. Returns true if the open-tag count exceeds the close-tag count.
     * Tag names matched case-insensitively.
     */
    private fun hasUnclosedOpenTag(text: Editable, tagName: String): Boolean {
        // Lowercases a full copy of the buffer, so each call costs time linear in the document
        // length.
        val s = text.toString().lowercase()
        val openLower = tagName.lowercase()
        var opens = 0
        // `<div` never matches inside `</div` because the '/' comes first, so opens and closes are
        // counted separately.
        var i = s.indexOf("<$openLower")
        while (i >= 0) {
            // <tag or <tag\s or <tag/ or <tag>
            val pos = i + 1 + openLower.length
            // Counts `<div`, `<div `, `<div/` and `<div>` but not `<divider`. The tag just closed
            // by '>' is itself counted, so a lone `<div>` gives 1 open against 0 closes.
            if (pos >= s.length || !s[pos].isLetterOrDigit()) opens++
            i = s.indexOf("<$openLower", i + 1)
        }
        var closes = 0
        var j = s.indexOf("</$openLower")
        while (j >= 0) {
            val pos = j + 2 + openLower.length
            if (pos >= s.length || !s[pos].isLetterOrDigit()) closes++
            j = s.indexOf("</$openLower", j + 1)
        }
        return opens > closes
    }

    /**
     * Quick check for a quote typed at `pos`: no pairing when the char
     * before it is a word character, '/' or '\', or when the char after it
     * is a word character.
     */
    private fun canPlaceQuote(s: String, pos: Int): Boolean {
        // A preceding letter, digit, '/' or '\' means the quote is likely an apostrophe, part of a
        // path or escaped, so it is left unpaired.
        if (pos > 0 && (s[pos - 1].isLetterOrDigit() || s[pos - 1] == '/' || s[pos - 1] == '\\')) return false
        if (pos + 1 < s.length && s[pos + 1].isLetterOrDigit()) return false
        return true
    }
}
