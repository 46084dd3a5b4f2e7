/*
 * Exercises MainActivity's search bar end to end. Typing a query runs the search again, the
 * counter shows current/total, and a highlight span marks every match. The mode button cycles
 * through normal, extended and regex matching, and queries are kept in a history popup. The second
 * test covers the replace row: replacing one match searches again, and replacing all reports how
 * many were changed.
 */
package com.ixdeza.notepad

import android.view.View
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu

@RunWith(RobolectricTestRunner::class)
class SearchJobsTest {
    private fun MainActivity.tap(id: Int) { findViewById<View>(id).performClick(); idle() }
    private fun MainActivity.type(id: Int, s: String) { findViewById<EditText>(id).setText(s); idle() }
    /**
     * The counter label, which holds either "current/total" or an error or no-results message.
     */
    private val MainActivity.counter get() = findViewById<TextView>(R.id.search_counter).text.toString()
    /**
     * Maps the start offset of every search highlight span to its background colour, so tests can
     * check both where matches are and which one is current.
     */
    private fun MainActivity.marks() = editText.text!!.let { t ->
        t.getSpans(0, t.length, SearchHighlightSpan::class.java).associate { t.getSpanStart(it) to it.backgroundColor }
    }

    @Test
    fun searchesInEachModeStepsThroughMatchesAndKeepsAHistory() {
        val a = launch().get()
        // Normal mode ignores case, so "cat" matches at 0, 4 and 8 in this text.
        a.editText.text!!.insert(0, "cat\tCat\ncat")
        // With no history yet, the history button only shows a toast.
        a.tap(R.id.btn_search_history)
        assertEquals(a.getString(R.string.search_history_empty), toast())
        a.tapMenu(R.id.action_search)
        assertEquals(View.VISIBLE, a.searchBar.visibility)

        a.type(R.id.search_query, "cat")
        assertEquals("1/3", a.counter)
        assertEquals(setOf(0, 4, 8), a.marks().keys)
        // Moving to the second match gives it the current-match colour at offset 4.
        a.tap(R.id.btn_search_next)
        assertEquals("2/3", a.counter)
        assertEquals(a.getColor(R.color.search_match_current), a.marks()[4])
        // From 2/3, one step back gives 1/3 and the next wraps around to the last match, 3/3.
        a.tap(R.id.btn_search_prev); a.tap(R.id.btn_search_prev)
        assertEquals("3/3", a.counter)

        a.tap(R.id.btn_search_mode) // extended: escapes are decoded
        // The Kotlin string is t, backslash, t, c; extended mode decodes it to t, tab, c, which
        // occurs once, across "cat" and "Cat".
        a.type(R.id.search_query, "t\\tc")
        assertEquals("1/1", a.counter)
        // An unknown escape puts the invalid_escape message in the counter and also shows it as a
        // toast.
        a.type(R.id.search_query, "\\q")
        assertEquals(a.getString(R.string.invalid_escape), a.counter)
        assertEquals(a.getString(R.string.invalid_escape), toast())

        a.tap(R.id.btn_search_mode) // regex: case-sensitive pattern
        // Regex is case-sensitive, so "Cat" is skipped and only two matches remain.
        a.type(R.id.search_query, "c.t")
        assertEquals("1/2", a.counter)
        a.type(R.id.search_query, "(")
        assertEquals(a.getString(R.string.invalid_regex), a.counter)
        assertEquals(a.getString(R.string.invalid_regex), toast())

        a.type(R.id.search_query, "c.t")
        a.tapMenu(R.id.action_search) // closing the bar keeps the query in the history
        assertEquals(View.GONE, a.searchBar.visibility)
        a.tapMenu(R.id.action_search)
        // Reopening the bar starts with an empty query field.
        assertEquals("", a.searchQuery.text.toString())
        a.tap(R.id.btn_search_history)
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        // The newest query is the first item in the history popup.
        assertEquals("c.t", popup.menu.getItem(0).title.toString())
        val pick = shadowOf(popup).onMenuItemClickListener
        pick.onMenuItemClick(popup.menu.getItem(0))
        assertEquals("c.t", a.searchQuery.text.toString())
        pick.onMenuItemClick(popup.menu.getItem(1)) // clear search history
        assertEquals(a.getString(R.string.history_cleared), toast())
        a.tap(R.id.btn_search_history)
        assertEquals(a.getString(R.string.search_history_empty), toast())
    }

    @Test
    fun replacesTheCurrentMatchThenAllTheRest() {
        val a = launch().get()
        a.editText.text!!.insert(0, "a-b-a-b-a")
        a.tapMenu(R.id.action_search)
        a.tap(R.id.btn_search_toggle_replace)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.replace_row).visibility)
        a.type(R.id.replace_query, "X")
        a.type(R.id.search_query, "z") // nothing found: nothing to replace
        a.tap(R.id.btn_replace_one); a.tap(R.id.btn_replace_all)
        assertEquals("a-b-a-b-a", a.editText.text.toString())

        // Normal mode ignores case, so "A" finds all three a's.
        a.type(R.id.search_query, "A")
        // Only the current (first) match is replaced; the search runs again, leaving two matches
        // with the first selected.
        a.tap(R.id.btn_replace_one)
        assertEquals("X-b-a-b-a", a.editText.text.toString())
        assertEquals("1/2", a.counter)
        // The remaining two are replaced; the toast counts only this batch, and the counter then
        // reports no results.
        a.tap(R.id.btn_replace_all)
        assertEquals("X-b-X-b-X", a.editText.text.toString())
        assertEquals(a.getString(R.string.replaced, 2), toast())
        assertEquals(a.getString(R.string.search_no_results), a.counter)
    }
}
