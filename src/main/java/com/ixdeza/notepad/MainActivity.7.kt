package com.ixdeza.notepad

import android.graphics.Typeface
import android.text.InputType
import android.text.Spanned
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : AppCompatActivity(), HtmlPreviewSource {

    lateinit var editText: CodeEditText
    private lateinit var scrollView: ScrollView

    lateinit var searchQuery: EditText
    private lateinit var replaceQuery: EditText
    private lateinit var replaceRow: LinearLayout
    lateinit var searchCounter: TextView
    private lateinit var btnSearchMode: Button
    private var searchModeButtonDefaultColor: Int = 0

    // --- search state ---
    val searchManager = SearchManager()
    private lateinit var searchHistoryRepository: SearchHistoryRepository

    private val searchModeController = SearchModeController()

    private val lineEditHelper: LineEditHelper

    private val maxSearchSpans: Int

    /**
     * Navigation and replace act only while this is true; any edit made by replace clears it until
     * the next search.
     */
    var searchResultsValid = false

    var lastInvalidSearchError: Pair<SearchManager.SearchMode, String>? = null

    // set while the editor text is changed by the app itself rather than by typing
    private var isAutoClosing = false

    fun keepSearchQueryEditable(hadFocus: Boolean) {
        // Read before the field is re-enabled so the caret can be restored afterwards.
        val selectionStart = searchQuery.selectionStart
        val selectionEnd = searchQuery.selectionEnd
        searchQuery.isEnabled = true
        searchQuery.isFocusable = true
        searchQuery.isFocusableInTouchMode = true
        if (!hadFocus) {
            return
        }
        // Another view took focus in the meantime, so focus is not pulled back; it is reclaimed
        // only when nothing holds focus.
        if (!searchQuery.hasFocus() && currentFocus != null) {
            return
        }
        searchQuery.requestFocus()
        // The text may have shrunk while the field was disabled, so the saved selection is clamped
        // to its length.
        val maxPos = searchQuery.text.length
        searchQuery.setSelection(
            selectionStart.coerceIn(0, maxPos),
            selectionEnd.coerceIn(0, maxPos)
        )
    }

    private fun navigateMatch(direction: Int) {
        if (!searchResultsValid) {
            return
        }
        // A null result means there is no match to move to, so the spans and scroll stay
        // unchanged.
        searchManager.navigate(direction) ?: return
        applySearchSpans()
        scrollToCurrentMatch()
    }

    fun scrollToCurrentMatch() {
        val pos = searchManager.currentPosition()
        if (pos < 0) {
            return
        }
        // The layout is null before the first layout pass; the scroll is skipped then but the
        // counter is still updated.
        editText.layout?.let { layout ->
            val line = layout.getLineForOffset(pos)
            val y = layout.getLineTop(line)
            scrollView.smoothScrollTo(0, y)
        }
        // 1-based index of the current match out of all matches
        searchCounter.text = getString(R.string.search_count, searchManager.getCurrentMatchIndex() + 1, searchManager.resultCount())
    }

    fun applySearchSpans() {
        val spannable = editText.text ?: return

        // wipe all search spans
        spannable.getSpans(0, spannable.length, SearchHighlightSpan::class.java).forEach {
            spannable.removeSpan(it)
        }

        if (!searchManager.hasResults()) {
            return
        }

        val colorAll = getColor(R.color.search_match_all)
        val colorCurrent = getColor(R.color.search_match_current)
        val limit = maxSearchSpans - 1 // one slot is kept for the current match
        var drawn = 0

        // The current match is skipped here and drawn after the loop, so the span limit never
        // hides it.
        for ((idx, pos) in searchManager.getMatchPositions().withIndex()) {
            if (idx == searchManager.getCurrentMatchIndex()) {
                continue
            }
            if (drawn >= limit) {
                break
            }
            val end = pos + searchManager.matchLengthAt(idx)
            // Positions may be stale after an edit, so a span is set only when the whole range
            // lies inside the current text and is non-empty.
            if (pos in 0 until spannable.length && end in 1..spannable.length && pos < end) {
                spannable.setSpan(SearchHighlightSpan(colorAll), pos, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                drawn++
            }
        }

        // the current match is always highlighted
        val curPos = searchManager.currentPosition()
        // Drawn even when the limit was reached, so at most maxSearchSpans spans exist, e.g. 500
        // allows 499 others plus this one.
        val curEnd = curPos + searchManager.matchLengthAt(searchManager.getCurrentMatchIndex())
        if (curPos in 0 until spannable.length && curEnd in 1..spannable.length && curPos < curEnd) {
            spannable.setSpan(SearchHighlightSpan(colorCurrent), curPos, curEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }

    fun clearSearchSpans() {
        val spannable = editText.text ?: return
        spannable.getSpans(0, spannable.length, SearchHighlightSpan::class.java).forEach {
            spannable.removeSpan(it)
        }
    }

    private fun clearSearch() {
        searchManager.clear()
        searchCounter.text = ""
        searchQuery.setText("")
        clearSearchSpans()
        searchResultsValid = false
        resetSearchMode()
    }

    // --- replace row ---

    private fun toggleReplaceRow() {
        replaceRow.visibility = if (replaceRow.visibility == View.VISIBLE) View.GONE else View.VISIBLE
    }

    // --- NORMAL / EXTENDED / REGEX mode switch ---

    private fun updateSearchModeButtonState() {
        val (labelRes, descRes) = when (getSearchMode()) {
            SearchManager.SearchMode.NORMAL -> R.string.search_mode_normal to R.string.search_mode_normal_desc
            SearchManager.SearchMode.EXTENDED -> R.string.search_mode_extended to R.string.search_mode_extended_desc
            SearchManager.SearchMode.REGEX -> R.string.search_mode_regex to R.string.search_mode_regex_desc
        }
        btnSearchMode.text = getString(labelRes)
        btnSearchMode.contentDescription = getString(descRes)
        // NORMAL shows the default button color saved in searchModeButtonDefaultColor; the other
        // modes use the accent color and bold text.
        if (getSearchMode() == SearchManager.SearchMode.NORMAL) {
            btnSearchMode.setTextColor(searchModeButtonDefaultColor)
            btnSearchMode.setTypeface(btnSearchMode.typeface, Typeface.NORMAL)
        } else {
            btnSearchMode.setTextColor(getColor(R.color.accent))
            btnSearchMode.setTypeface(btnSearchMode.typeface, Typeface.BOLD)
        }
    }

    /** Resets the search mode and drops the cached result validity and the last invalid-search error. */
    private fun resetSearchMode() {
        searchModeController.reset()
        searchResultsValid = false
        lastInvalidSearchError = null
        updateSearchModeButtonState()
    }

    // --- search history ---

    // Adds the last query to the search history unless its pattern or escape sequence is invalid.
    private fun recordCurrentSearchQuery() {
        if (searchManager.isInvalidPattern || searchManager.isInvalidEscape) {
            return
        }
        searchHistoryRepository.add(searchManager.getLastQuery())
    }

    // --- replace ---

    private fun replaceOne() {
        if (!searchResultsValid) {
            return
        }
        recordCurrentSearchQuery()
        val replacement = replaceQuery.text.toString()
        // The replacement is an app edit, so the flag is set around it.
        isAutoClosing = true
        val replaced = searchManager.replaceOne(
            editText.text!!, replacement, editText.selectionStart
        )
        isAutoClosing = false
        if (!replaced) {
            return
        }
        // After replacing one, the search must be re-evaluated on the new text
        searchResultsValid = false
        clearSearchSpans()
        markCurrentTabModified()
        // The same query is searched again so the counter and spans follow the changed text.
        scheduleSearch(searchManager.getLastQuery())
    }

    private fun replaceAll() {
        if (!searchResultsValid) {
            return
        }
        val replacement = replaceQuery.text.toString()
        val query = searchManager.getLastQuery()
        // An empty query has nothing to replace.
        if (query.isEmpty()) {
            return
        }
        recordCurrentSearchQuery()
        // Captured now so the mode can be checked again once the background work returns.
        val modeAtCall = getSearchMode()
        // Snapshot the text for the background search; the actual edit is
        // only applied once we're back on the main thread.
        val text = editText.text.toString()

        // lifecycleScope cancels this job when the activity is destroyed, and the result is then
        // dropped.
        lifecycleScope.launch {
            // The replacement runs on a plain String copy, so the editor's Editable is never read
            // off the main thread.
            val (updated, count) = withContext(Dispatchers.Default) {
                searchManager.replaceAllText(text, replacement)
            }
            // Nothing matched, so the text, spans and modified state stay as they are.
            if (count == 0) {
                return@launch
            }
            // Drop the result if the text was edited in the meantime or the
            // search state changed (e.g. mode or query).
            if (editText.text.toString() != text ||
                searchQuery.text.toString() != query ||
                getSearchMode() != modeAtCall) {
                return@launch
            }
            searchResultsValid = false
            clearSearchSpans()
            // The flag marks setText as an app edit rather than typing, so it must wrap only that
            // call.
            isAutoClosing = true
            editText.setText(updated)
            isAutoClosing = false
            markCurrentTabModified()
            Toast.makeText(this@MainActivity, getString(R.string.replaced, count), Toast.LENGTH_SHORT).show()
            // Indexes have shifted, re-search the new text
            scheduleSearch(query)
        }
    }

    // --- line editing helpers ---

    private fun duplicateLine() {
        isAutoClosing = true
        lineEditHelper.duplicateLine(editText.text!!, editText.selectionStart)
        isAutoClosing = false
        updateLineNumbers()
    }

    private fun deleteLine() {
        isAutoClosing = true
        lineEditHelper.deleteLine(editText.text!!, editText.selectionStart)
        isAutoClosing = false
        updateLineNumbers()
    }

    private fun toggleComment() {
        isAutoClosing = true
        lineEditHelper.toggleComment(editText.text!!, editText.selectionStart, getCurrentLanguage())
        isAutoClosing = false
    }

    // --- "Go to line" ---

    // Simple dialog for typing the line number. The jump happens in goToLine().
    private fun showGoToLineDialog() {
        val input = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_NUMBER
            hint = getString(R.string.go_to_line_hint)
        }

        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.go_to_line)
            .setView(input)
            .setPositiveButton(R.string.go_to_line) { _, _ ->
                input.text.toString().toIntOrNull()?.let { goToLine(it) }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }
}
