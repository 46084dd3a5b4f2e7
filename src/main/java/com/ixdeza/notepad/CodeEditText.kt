package com.ixdeza.notepad

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Parcelable
import android.text.InputType
import android.text.Layout
import android.util.AttributeSet
import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.res.ResourcesCompat

/**
 * A custom EditText with monospace font, no suggestions,
 * and visual enhancements:
 * - Line highlighting (current line)
 * - Bracket matching
 * - Optional matching of HTML/XML tags
 */
class CodeEditText : AppCompatEditText {

    var lineHighlightColor: Int = 0x228A1C1C
        set(value) {
            // The paint must be updated too, because drawing reads the paint, not this field.
            field = value
            lineHighlightPaint.color = value
            invalidate()
        }

    var bracketHighlightColor: Int = 0x668A1C1C
        set(value) {
            field = value
            bracketHighlightPaint.color = value
            invalidate()
        }

    // Paint for line highlighting
    private val lineHighlightPaint = Paint().apply {
        // This reads lineHighlightColor, so the color properties must stay declared before the
        // paints. Otherwise the initial color would be 0.
        color = lineHighlightColor
        style = Paint.Style.FILL
    }

    // Paint for bracket highlighting
    private val bracketHighlightPaint = Paint().apply {
        color = bracketHighlightColor
        style = Paint.Style.FILL
    }

    constructor(context: Context) : this(context, null)

    /**
     * Passing editTextStyle as the default gives the usual EditText look when inflated without a
     * style.
     */
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, android.R.attr.editTextStyle)

    /**
     * ORing in the flag keeps any input type already set from XML attributes.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        // Set monospace programming font
        ResourcesCompat.getFont(context, R.font.fira_code)?.let { typeface = it }

        // Disable suggestions
        inputType = inputType or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
    }

    override fun onSaveInstanceState(): Parcelable? {
        val state = super.onSaveInstanceState()
        // Only View's state is kept. This view does not restore its own text or selection.
        return if (state is TextView.SavedState) {
            // Drop TextView's own saved state, keeping only the superclass state
            View.BaseSavedState(state.superState ?: View.BaseSavedState.EMPTY_STATE)
        } else state
    }

    override fun onDraw(canvas: Canvas) {
        // There is no layout before the first measure pass, so only the default drawing is done.
        val layout = layout ?: run {
            super.onDraw(canvas)
            return
        }

        // selectionStart is -1 when there is no selection, which skips the line highlight.
        val cursor = selectionStart

        // Draw line highlight behind text when there is a cursor
        if (cursor >= 0) {
            val text = text
            if (text != null) {
                // Find the line that cursor is on
                var lineStart = cursor.coerceAtMost(text.length)
                // Walk back to the previous newline. Highlighting covers the whole logical line,
                // including every wrapped row of it.
                while (lineStart > 0 && text[lineStart - 1] != '\n') {
                    lineStart--
                }

                // For text "ab\ncd" with the cursor at 4, the scans give lineStart = 3 and lineEnd
                // = 5.
                var lineEnd = cursor.coerceAtMost(text.length)
                while (lineEnd < text.length && text[lineEnd] != '\n') {
                    lineEnd++
                }

                // Get the line bounds
                val startLine = layout.getLineForOffset(lineStart)
                // Use the last character of the paragraph so the rect reaches its last wrapped
                // line. An empty paragraph falls back to lineStart.
                val endLine = layout.getLineForOffset(if (lineEnd > lineStart) lineEnd - 1 else lineStart)
                // Layout coordinates exclude padding, so paddingTop shifts them into view
                // coordinates.
                val top = layout.getLineTop(startLine).toFloat() + paddingTop
                val bottom = layout.getLineBottom(endLine).toFloat() + paddingTop

                // Draw the highlight rectangle (full width of viewport)
                canvas.drawRect(
                    scrollX.toFloat(),
                    top,
                    scrollX.toFloat() + width,
                    bottom,
                    lineHighlightPaint
                )
            }
        }

        // --- Find bracket match for the character before the cursor ---
        val matchPos = findMatchingBracket(cursor)
        if (matchPos >= 0) {
            drawBracketHighlight(canvas, layout, cursor - 1)
            drawBracketHighlight(canvas, layout, matchPos)
        }

        // --- Find matching HTML/XML tags ---
        if (tagHighlightEnabled) {
            val tagRanges = findMatchingTagRanges(cursor)
            if (tagRanges != null) {
                val (openRange, closeRange) = tagRanges
                drawRangeHighlight(canvas, layout, openRange)
                drawRangeHighlight(canvas, layout, closeRange)
            }
        }

        // The text is drawn last so it stays on top of the highlight rects.
        super.onDraw(canvas)
    }

    private fun drawBracketHighlight(canvas: Canvas, layout: Layout, pos: Int) {
        if (pos < 0 || pos >= text!!.length) return

        val line = layout.getLineForOffset(pos)
        val top = layout.getLineTop(line).toFloat() + paddingTop
        val bottom = layout.getLineBottom(line).toFloat() + paddingTop

        // Rectangle spans exactly one character from pos to pos+1; the canvas is already
        // translated by the scroll.
        canvas.drawRect(
            layout.getPrimaryHorizontal(pos) + paddingLeft,
            top,
            layout.getPrimaryHorizontal(pos + 1) + paddingLeft,
            bottom,
            bracketHighlightPaint
        )
    }

    /** Draws a highlight rect spanning a character range (same line only). */
    private fun drawRangeHighlight(canvas: Canvas, layout: Layout, range: IntRange) {
        val textLen = text?.length ?: 0
        // Keeps range.last + 1 within the text, since it is passed to getPrimaryHorizontal as an
        // exclusive end.
        if (range.first < 0 || range.last + 1 > textLen) return
        val line = layout.getLineForOffset(range.first)
        val top = layout.getLineTop(line).toFloat() + paddingTop
        val bottom = layout.getLineBottom(line).toFloat() + paddingTop
        canvas.drawRect(
            layout.getPrimaryHorizontal(range.first) + paddingLeft,
            top,
            layout.getPrimaryHorizontal(range.last + 1) + paddingLeft,
            bottom,
            bracketHighlightPaint
        )
    }

    private fun findMatchingBracket(cursor: Int): Int {
        val text = text ?: return -1
        if (cursor < 0 || cursor > text.length || cursor <= 0) return -1

        val charBeforeCursor = text[cursor - 1]

        return when {
            charBeforeCursor in pairs.keys -> {
                val closeChar = pairs[charBeforeCursor]!!
                // Only the same bracket kind affects depth; other bracket kinds are ignored. For
                // "(a(b)c)" with the cursor at 1, the match is index 6.
                var depth = 1
                for (pos in cursor until text.length) {
                    if (text[pos] == charBeforeCursor) depth++
                    if (text[pos] == closeChar) {
                        depth--
                        if (depth == 0) return pos
                    }
                }
                -1
            }
            charBeforeCursor in pairsReverse.keys -> {
                val openChar = pairsReverse[charBeforeCursor]!!
                var depth = 1
                // Start at cursor - 2 because cursor - 1 holds the closing bracket itself.
                for (pos in (cursor - 2) downTo 0) {
                    if (text[pos] == charBeforeCursor) depth++
                    if (text[pos] == openChar) {
                        depth--
                        if (depth == 0) return pos
                    }
                }
                -1
            }
            else -> -1
        }
    }

    // --- Tag name matching ---

    var tagHighlightEnabled = false
        set(value) { field = value; invalidate() }

    /**
     * If the character immediately before [cursor] is a HTML/XML `>`, walks backwards to
     * find the `<` of the tag, reads the tag name, does a bounded forward/backward scan for
     * the matching close/open tag, and returns the ranges covering the `<` (or `</`) and the
     * tag name of both tags.
     * Returns null if no match is found or if the cursor is not adjacent to a `>`.
     */
    private fun findMatchingTagRanges(cursor: Int): Pair<IntRange, IntRange>? {
        val text = text ?: return null
        // As in bracket matching, the cursor may equal text.length, so a `>` that ends the text
        // still counts.
        if (cursor <= 0 || cursor > text.length) return null
        if (text[cursor - 1] != '>') return null  // cursor must be immediately after `>`

        // 1. Find the `<` that opened this tag (reasonable backward bound)
        val searchStart = maxOf(0, cursor - TAG_NAME_BACK_SCAN_LIMIT - 1)
        val openLt = (cursor - 2 downTo searchStart).firstOrNull { text[it] == '<' } ?: return null

        // 2. Read the tag name at openLt + 1
        val nameOffset = openLt + 1
        val isCloseTag = nameOffset < text.length && text[nameOffset] == '/'
        val nameStart = if (isCloseTag) openLt + 2 else nameOffset
        val tagName = readTagNameAt(text, nameStart) ?: return null

        // Void tags never have a close partner. The name is compared lowercased, so `<BR>` and
        // `<br>` behave alike.
        if (!isCloseTag && tagName.lowercase() in AutoFormatHelper.DEFAULT_VOID_TAGS) {
            return null
        }

        // 3. Find the matching partner with a bounded scan
        return if (isCloseTag) {
            findMatchingOpenTag(text, openLt, tagName)
        } else {
            // The forward scan starts after this tag's `>`, so the tag itself is not counted a
            // second time.
            findMatchingCloseTag(text, cursor, tagName, openLt)
        }
    }

    /**
     * Scans forward from [start] to find `</tagName>` at stack-depth 0.
     * Comment regions `<!-- ... -->` are skipped entirely.
     * Returns (openRange, closeRange) or null if not found within [TAG_SCAN_LIMIT] chars.
     */
    private fun findMatchingCloseTag(
        text: CharSequence,
        start: Int,
        name: String,
        openLt: Int
    ): Pair<IntRange, IntRange>? {
        val limit = minOf(text.length, start + TAG_SCAN_LIMIT)
        var depth = 1
        var pos = start
        while (pos < limit) {
            if (text[pos] == '<') {
                if (isCommentStartAt(text, pos)) {
                    // An unterminated comment ends the whole search with no match. It is not read
                    // as tags.
                    val end = findCommentEnd(text, pos) ?: return null
                    // Resume just past the comment's `>` so tags inside the comment never change
                    // depth.
                    pos = end + 1
                    continue
                }
                if (matchesOpenTagAt(text, pos, name)) {
                    // Same-name tags that close themselves (`<name/>`) do not nest, so they leave
                    // depth unchanged.
                    if (!isSelfClosedTagAt(text, pos)) depth++
                } else if (matchesCloseTagAt(text, pos, name)) {
                    depth--
                    if (depth == 0) {
                        // close tag: </name starting at pos
                        val closeEnd = pos + 1 + name.length
                        // Both ranges are inclusive and cover the `<` or `</` plus the name. With
                        // openLt = 10, pos = 20 and name "div", the open range is 10..13 ("<div")
                        // and the close range is 20..24 ("</div").
                        return Pair(IntRange(openLt, openLt + name.length), IntRange(pos, closeEnd))
                    }
                }
            }
            pos++
        }
        return null
    }

    /**
     * Scans backward from [closeLt] to find `<tagName>` at stack-depth 0.
     * Comment regions `<!-- ... -->` are jumped over.
     * Returns (openRange, closeRange) or null if not found within [TAG_SCAN_LIMIT] chars.
     */
    private fun findMatchingOpenTag(
        text: CharSequence,
        closeLt: Int,
        name: String
    ): Pair<IntRange, IntRange>? {
        val limit = maxOf(0, closeLt - TAG_SCAN_LIMIT)
        var depth = 1
        var pos = closeLt - 1
        while (pos >= limit) {
            when {
                // Scanning backwards, a comment is recognised by its `-->` end. The pos >= 2 check
                // keeps the two look-behind reads in bounds.
                text[pos] == '>' && pos >= 2 && text[pos - 1] == '-' && text[pos - 2] == '-' -> {
                    // Found `-->`: jump back to the `<!--` that opened the comment
                    var commentStart = pos - 3
                    val commentLimit = maxOf(0, pos - TAG_SCAN_LIMIT)
                    while (commentStart >= commentLimit && !isCommentStartAt(text, commentStart)) {
                        commentStart--
                    }
                    // If no `<!--` is found within the bound, the search gives up instead of
                    // scanning the comment body as markup.
                    if (commentStart < commentLimit) return null
                    pos = commentStart - 1  // resume scanning before the `<!--`
                    continue
                }
                text[pos] == '<' -> {
                    // Reaching a `<!--` going backwards without first passing its `-->` means the
                    // close tag sits inside a comment, so no match is reported.
                    if (isCommentStartAt(text, pos)) return null
                    // Check for opening tag <name (not self-closed)
                    if (matchesOpenTagAt(text, pos, name)) {
                        if (!isSelfClosedTagAt(text, pos)) {
                            depth--
                            if (depth == 0) {
                                // Inclusive range over `<name`; with pos = 5 and name "p" this is
                                // 5..6.
                                val openRange = IntRange(pos, pos + name.length)       // <name
                                // Inclusive range over `</name`, one longer than the open range
                                // because of the `/`.
                                val closeRange = IntRange(closeLt, closeLt + 1 + name.length) // </name
                                return Pair(openRange, closeRange)
                            }
                        }
                    } else if (matchesCloseTagAt(text, pos, name)) {
                        // nested </name> — needs one more opening tag
                        depth++
                    }
                }
            }
            pos--
        }
        return null
    }

    /** Returns true when text[pos..pos+3] is `<!--`. */
    private fun isCommentStartAt(text: CharSequence, pos: Int): Boolean =
        pos + 4 <= text.length &&
        text[pos] == '<' && text[pos + 1] == '!' && text[pos + 2] == '-' && text[pos + 3] == '-'

    /**
     * Finds the closing `-->` of a comment starting at [pos] (where `<!--` begins).
     * Returns the index of the closing `>`, or null if not found within bounds.
     */
    private fun findCommentEnd(text: CharSequence, pos: Int): Int? {
        val searchEnd = minOf(text.length, pos + TAG_SCAN_LIMIT)
        val start = pos + 4 // skip `<!--`
        var i = start
        while (i < searchEnd) {
            // The look-ahead checks use text.length rather than searchEnd, so a `-->` that starts
            // just before the bound is still found.
            if (text[i] == '-' && i + 1 < text.length && text[i + 1] == '-'
                    && i + 2 < text.length && text[i + 2] == '>') {
                // Returns the index of the `>`. Callers continue from the next index.
                return i + 2
            }
            i++
        }
        return null
    }

    /** Reads a tag name starting at [start] (inclusive), returns null if empty. */
    private fun readTagNameAt(text: CharSequence, start: Int): String? {
        if (start < 0 || start >= text.length) return null
        val sb = StringBuilder()
        var i = start
        while (i < text.length && isTagChar(text[i])) { sb.append(text[i]); i++ }
        return if (sb.isEmpty()) null else sb.toString()
    }

    private fun isTagChar(c: Char): Boolean =
        c.isLetterOrDigit() || c == '-' || c == '_' || c == ':'

    /** Returns true when `<name` appears at [pos] with a valid boundary after. */
    private fun matchesOpenTagAt(text: CharSequence, pos: Int, name: String): Boolean {
        if (pos < 0 || pos >= text.length || text[pos] != '<') return false
        val nameStart = pos + 1
        if (!matchesNameAt(text, nameStart, name)) return false
        return isNameBoundaryAt(text, nameStart + name.length)
    }

    /** Returns true when `</name` appears at [pos] with a valid boundary after. */
    private fun matchesCloseTagAt(text: CharSequence, pos: Int, name: String): Boolean {
        if (pos < 0 || pos >= text.length || text[pos] != '<') return false
        if (pos + 1 >= text.length || text[pos + 1] != '/') return false
        val nameStart = pos + 2
        if (!matchesNameAt(text, nameStart, name)) return false
        return isNameBoundaryAt(text, nameStart + name.length)
    }

    /** true when [name] starts at [pos] (case-insensitive). */
    private fun matchesNameAt(text: CharSequence, pos: Int, name: String): Boolean {
        if (pos < 0 || pos + name.length > text.length) return false
        for (i in name.indices) {
            if (!text[pos + i].equals(name[i], ignoreCase = true)) return false
        }
        return true
    }

    /** true when [pos] is at a tag-name boundary (space, >, /, or =). */
    private fun isNameBoundaryAt(text: CharSequence, pos: Int): Boolean {
        // The end of the text counts as a boundary, so a name at the very end still matches.
        if (pos >= text.length) return true
        return text[pos] == ' ' || text[pos] == '>' ||
               text[pos] == '/' || text[pos] == '='
    }

    /**
     * Given position of `<` for an opening tag, checks if the tag is self-closed
     * (`<name ... />`) by scanning forward for the first `>` or `/>`.
     */
    private fun isSelfClosedTagAt(text: CharSequence, tagLt: Int): Boolean {
        // The scan stops after 1000 characters and reports the tag as not self-closed.
        val searchEnd = minOf(text.length, tagLt + 1000)
        var i = tagLt + 1
        while (i < searchEnd) {
            if (text[i] == '>') {
                // Check if the char before `>` is `/`
                return i > tagLt + 1 && text[i - 1] == '/'
            }
            // A `<` before any `>` means this tag has not ended, so it is not treated as
            // self-closed.
            if (text[i] == '<') return false // ran into another tag → not self-closed
            i++
        }
        return false
    }

    private val pairs = mapOf('(' to ')', '[' to ']', '{' to '}')
    private val pairsReverse = mapOf(')' to '(', ']' to '[', '}' to '{')

    private companion object {
        // These bounds cap the work done per onDraw, because tag matching runs on every frame.
        const val TAG_NAME_BACK_SCAN_LIMIT = 1_000
        const val TAG_SCAN_LIMIT = 20_000
    }
}
