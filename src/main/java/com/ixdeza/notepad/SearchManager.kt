/*
 * Finds literal, escape-decoded or regex matches in a text, keeps the result list and a current
 * index for stepping between matches, and applies replacements to an Editable or to a whole
 * string. Callers run performSearchDetailed, then pass its positions and lengths to updateResults,
 * which stores them with the query and mode that replaceOne and replaceAll reuse later. navigate
 * moves the current index, and replaceOne rewrites the match at that index. When no index is set
 * in regex mode, replaceOne inserts at the next empty match after the cursor instead. The stored
 * state lasts until clear or the next updateResults.
 */
package com.ixdeza.notepad

import android.text.Editable
import android.text.Selection
import java.util.regex.Matcher
import java.util.regex.Pattern
import java.util.regex.PatternSyntaxException

class SearchManager {

    /**
     * NORMAL matches the query literally and ignores case, EXTENDED decodes escapes in the query
     * before matching it literally, and REGEX compiles the query as a case-sensitive Java pattern.
     */
    enum class SearchMode {
        NORMAL,
        EXTENDED,
        REGEX
    }

    /**
     * Positions and lengths are parallel lists, and the flags tell the caller why a result is
     * empty.
     */
    data class SearchResults(
        val positions: List<Int>,
        val lengths: List<Int>,
        val invalidPattern: Boolean = false,
        val invalidEscape: Boolean = false
    )

    var matchPositions: List<Int> = emptyList()
        private set
    private var matchLengths: List<Int> = emptyList()
    var currentMatchIndex: Int = -1
        private set
    var lastQuery: String = ""
        private set
    private var lastMode: SearchMode = SearchMode.NORMAL
    /**
     * Records where the last empty-match insertion ended, so a repeated call with the same query,
     * text and cursor moves forward instead of matching the same spot again.
     */
    private var zeroLengthContinuation: ZeroLengthContinuation? = null
    var isInvalidPattern = false
        private set
    var isInvalidEscape = false
        private set

    /**
     * MULTILINE lets ^ and $ match at each line break as well as at the ends of the text.
     */
    private fun compileRegex(query: String) = Pattern.compile(
        query,
        Pattern.MULTILINE
    )

    /**
     * These Boolean overloads map only to REGEX or NORMAL, so EXTENDED is reachable only through
     * the SearchMode overload.
     */
    fun performSearch(query: String, text: String, useRegex: Boolean = false): List<Int> {
        val mode = if (useRegex) SearchMode.REGEX else SearchMode.NORMAL
        return performSearchDetailed(query, text, mode).positions
    }

    fun performSearchDetailed(query: String, text: String, useRegex: Boolean): SearchResults {
        return performSearchDetailed(query, text, if (useRegex) SearchMode.REGEX else SearchMode.NORMAL)
    }

    fun performSearchDetailed(query: String, text: String, mode: SearchMode): SearchResults {
        // An empty query gives an empty result with no error flag, and this check runs before any
        // regex is compiled.
        if (query.isEmpty()) return SearchResults(emptyList(), emptyList())

        if (mode == SearchMode.REGEX) {
            return try {
                val regex = compileRegex(query)
                collectMatches(regex.matcher(text))
            } catch (_: PatternSyntaxException) {
                SearchResults(emptyList(), emptyList(), invalidPattern = true)
            }
        }

        val searchQuery = if (mode == SearchMode.EXTENDED) {
            val decoded = ExtendedEscapeDecoder.decode(query)
            if (decoded.invalid) {
                return SearchResults(emptyList(), emptyList(), invalidEscape = true)
            }
            decoded.value
        } else {
            query
        }

        // An extended query can decode to an empty string, and indexOf with an empty needle
        // returns its start index, so the loop below would never advance.
        if (searchQuery.isEmpty()) return SearchResults(emptyList(), emptyList())

        val positions = mutableListOf<Int>()
        var index = 0
        while (true) {
            index = text.indexOf(searchQuery, index, ignoreCase = true)
            if (index == -1) break
            positions.add(index)
            // Skipping by the query length keeps matches from overlapping: "aa" in "aaaa" gives
            // positions 0 and 2, not 0, 1 and 2.
            index += searchQuery.length
        }
        return SearchResults(
            positions = positions,
            lengths = List(positions.size) { searchQuery.length }
        )
    }

    private fun collectMatches(matcher: Matcher): SearchResults {
        val positions = mutableListOf<Int>()
        val lengths = mutableListOf<Int>()
        while (matcher.find()) {
            val length = matcher.end() - matcher.start()
            // Empty regex matches are dropped here, so "x*" on "axx" reports only position 1 with
            // length 2.
            if (length > 0) {
                positions.add(matcher.start())
                lengths.add(length)
            }
        }
        return SearchResults(positions, lengths)
    }

    /**
     * Gives every match the query length and records NORMAL mode with both error flags cleared.
     */
    fun updateResults(
        positions: List<Int>,
        query: String
    ) {
        updateResults(positions, List(positions.size) { query.length }, query, SearchMode.NORMAL, false, false)
    }

    fun updateResults(
        positions: List<Int>,
        lengths: List<Int>,
        query: String,
        useRegex: Boolean,
        invalidPattern: Boolean
    ) {
        updateResults(positions, lengths, query, if (useRegex) SearchMode.REGEX else SearchMode.NORMAL, invalidPattern, false)
    }

    fun updateResults(
        positions: List<Int>,
        lengths: List<Int>,
        query: String,
        mode: SearchMode,
        invalidPattern: Boolean,
        invalidEscape: Boolean
    ) {
        // Rerunning the same query in the same mode keeps any pending empty-match continuation.
        if (query != lastQuery || mode != lastMode) {
            zeroLengthContinuation = null
        }
        matchPositions = positions
        // When the two list sizes differ, every match is given the query length.
        matchLengths = if (lengths.size == positions.size) lengths else List(positions.size) { query.length }
        lastQuery = query
        lastMode = mode
        isInvalidPattern = invalidPattern
        isInvalidEscape = invalidEscape
        currentMatchIndex = if (positions.isEmpty()) -1 else 0
    }

    fun matchLengthAt(index: Int): Int {
        return matchLengths.getOrNull(index) ?: lastQuery.length
    }

    fun navigate(direction: Int): Int? {
        if (matchPositions.isEmpty()) {
            return null
        }
        // Adding the size before the modulo keeps the result non-negative: with 3 matches and
        // index 0, a direction of -1 gives (0 - 1 + 3) % 3 = 2, the last match.
        currentMatchIndex = (currentMatchIndex + direction + matchPositions.size) % matchPositions.size
        return matchPositions[currentMatchIndex]
    }

    fun currentPosition(): Int {
        return if (currentMatchIndex in matchPositions.indices) {
            matchPositions[currentMatchIndex]
        } else {
            -1
        }
    }

    fun decodeReplacement(replacement: String): String? {
        val decoded = ExtendedEscapeDecoder.decode(replacement)
        return if (decoded.invalid) null else decoded.value
    }

    fun replaceOne(
        editable: Editable,
        replacement: String,
        cursorPosition: Int = Selection.getSelectionStart(editable)
    ): Boolean {
        // Replacement is refused when there is no query or when the last search reported an
        // invalid pattern or escape.
        if (lastQuery.isEmpty() || isInvalidPattern || isInvalidEscape) return false
        val positions = matchPositions
        if (currentMatchIndex !in positions.indices) {
            return replaceZeroLengthRegex(editable, replacement, cursorPosition)
        }
        zeroLengthContinuation = null
        val matchPosition = positions[currentMatchIndex]
        val matchLength = matchLengthAt(currentMatchIndex)
        // Regex mode expands the template, such as $1, against the match that starts here;
        // extended mode decodes escapes. A failure in either case returns false before the text is
        // edited.
        val actualReplacement = when (lastMode) {
            SearchMode.REGEX -> regexReplacementAt(editable.toString(), matchPosition, replacement)
                ?: return false
            SearchMode.EXTENDED -> decodeReplacement(replacement) ?: return false
            SearchMode.NORMAL -> replacement
        }

        // matchPositions is not adjusted afterwards, so stored positions after this match are off
        // by the length difference until the caller searches again.
        editable.replace(
            matchPosition,
            matchPosition + matchLength,
            actualReplacement
        )
        return true
    }

    // Inserts the replacement at the next empty regex match from the cursor; repeated calls
    // continue after the previous insertion as long as the text and cursor are unchanged.
    private fun replaceZeroLengthRegex(
        editable: Editable,
        replacement: String,
        cursorPosition: Int
    ): Boolean {
        if (lastMode != SearchMode.REGEX) return false

        val text = editable.toString()
        val requestedPosition = cursorPosition.coerceIn(0, text.length)
        // The continuation is used only if the text and the cursor are still exactly what the
        // previous insertion left; any edit or cursor move restarts the search at the cursor.
        val continuation = zeroLengthContinuation
            ?.takeIf {
                it.query == lastQuery &&
                    it.text == text &&
                    it.cursorPosition == requestedPosition
            }
        val searchPosition = continuation?.nextSearchPosition ?: requestedPosition
        // After an insertion at the end of the text, nextSearchPosition can be one past the end.
        if (searchPosition > text.length) return false

        return try {
            val matcher = compileRegex(lastQuery).matcher(text)
            if (!matcher.find(searchPosition)) return false

            do {
                // Non-empty matches are skipped; only the first empty match at or after
                // searchPosition is filled.
                if (matcher.start() == matcher.end()) {
                    val position = matcher.start()
                    val actualReplacement =
                        regexReplacementAt(text, position, replacement) ?: return false
                    editable.replace(position, position, actualReplacement)
                    val newCursorPosition =
                        (position + actualReplacement.length).coerceAtMost(editable.length)
                    Selection.setSelection(editable, newCursorPosition)
                    zeroLengthContinuation = ZeroLengthContinuation(
                        query = lastQuery,
                        text = editable.toString(),
                        cursorPosition = newCursorPosition,
                        nextSearchPosition = position + actualReplacement.length + 1
                    )
                    return true
                }
            } while (matcher.find())

            false
        } catch (_: IllegalArgumentException) {
            false
        } catch (_: IndexOutOfBoundsException) {
            false
        }
    }

    /**
     * Reruns the stored pattern to find the match that starts at position. appendReplacement
     * writes the text before the match plus the expanded template, so substring(position) keeps
     * only the expansion. For example, with text "ab12", a match at 2 and template "<$0>", the
     * buffer holds "ab<12>" and the result is "<12>". A template the matcher rejects is returned
     * as typed.
     */
    private fun regexReplacementAt(text: String, position: Int, replacement: String): String? {
        return try {
            val matcher = compileRegex(lastQuery).matcher(text)
            while (matcher.find()) {
                if (matcher.start() == position) {
                    val builder = StringBuffer()
                    matcher.appendReplacement(builder, replacement)
                    return builder.substring(position)
                }
            }
            null
        } catch (_: IllegalArgumentException) {
            replacement
        } catch (_: IndexOutOfBoundsException) {
            replacement
        }
    }

    fun replaceAll(
        text: String,
        replacement: String
    ): Pair<String, Int> {
        if (lastQuery.isEmpty() || isInvalidPattern || isInvalidEscape) {
            return text to 0
        }
        return when (lastMode) {
            // Falls back to a literal replacement when the replacement string is not a valid template.
            SearchMode.REGEX -> regexReplaceAll(text, replacement, literalReplacement = false)
                ?: regexReplaceAll(text, replacement, literalReplacement = true)
                ?: (text to 0)
            SearchMode.EXTENDED -> {
                // lastQuery holds the raw escape text, so it is decoded again here.
                val decodedQuery = ExtendedEscapeDecoder.decode(lastQuery)
                if (decodedQuery.invalid) {
                    text to 0
                } else {
                    val decodedReplacement = decodeReplacement(replacement) ?: return text to 0
                    literalReplaceAll(text, decodedQuery.value, decodedReplacement)
                }
            }
            SearchMode.NORMAL -> literalReplaceAll(text, lastQuery, replacement)
        }
    }

    private fun literalReplaceAll(text: String, query: String, replacement: String): Pair<String, Int> {
        if (query.isEmpty()) return text to 0

        // Ignoring case makes replace-all hit the same spans that performSearch reported.
        var index = text.indexOf(query, startIndex = 0, ignoreCase = true)
        if (index == -1) return text to 0

        var count = 0
        var lastIndex = 0
        val builder = StringBuilder(text.length)
        while (index != -1) {
            // Copies the unmatched text between the previous match and this one.
            builder.append(text, lastIndex, index)
            builder.append(replacement)
            lastIndex = index + query.length
            count++
            index = text.indexOf(query, startIndex = lastIndex, ignoreCase = true)
        }
        builder.append(text, lastIndex, text.length)
        return builder.toString() to count
    }

    /**
     * Counts every match, including empty ones that collectMatches hides. Returns null when the
     * template is rejected, so the caller can retry with a quoted replacement.
     */
    private fun regexReplaceAll(text: String, replacement: String, literalReplacement: Boolean): Pair<String, Int>? {
        return try {
            val matcher = compileRegex(lastQuery).matcher(text)
            val builder = StringBuffer()
            var count = 0
            while (matcher.find()) {
                matcher.appendReplacement(
                    builder,
                    if (literalReplacement) Matcher.quoteReplacement(replacement) else replacement
                )
                count++
            }
            matcher.appendTail(builder)
            builder.toString() to count
        } catch (_: IllegalArgumentException) {
            null
        } catch (_: IndexOutOfBoundsException) {
            null
        }
    }

    /**
     * Returns to the same state as a new instance.
     */
    fun clear() {
        matchPositions = emptyList()
        matchLengths = emptyList()
        currentMatchIndex = -1
        lastQuery = ""
        lastMode = SearchMode.NORMAL
        zeroLengthContinuation = null
        isInvalidPattern = false
        isInvalidEscape = false
    }

    fun hasResults(): Boolean = matchPositions.isNotEmpty()

    fun resultCount(): Int = matchPositions.size

    /**
     * Snapshot of the query and text after an empty-match insertion, the cursor it set, and where
     * the next search should start.
     */
    private data class ZeroLengthContinuation(
        val query: String,
        val text: String,
        val cursorPosition: Int,
        val nextSearchPosition: Int
    )
}
