/*
 * Keeps up to ten recent search queries as a JSON string array in the search_history preferences,
 * newest first. add moves a query to the front, getQueries reads back the non-blank entries
 * without duplicates, and clear removes all of them.
 */
package com.ixdeza.notepad

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray

class SearchHistoryRepository(context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun getQueries(): List<String> {
        val raw = prefs.getString(KEY_LIST, "[]") ?: "[]"
        // Unparsable stored text gives an empty history instead of throwing.
        val arr = runCatching { JSONArray(raw) }.getOrElse { JSONArray() }
        val out = mutableListOf<String>()
        val seen = LinkedHashSet<String>()
        for (i in 0 until arr.length()) {
            val q = arr.optString(i)
            // seen.add returns false for repeats, so blanks and duplicates are skipped, and the
            // cap counts only kept entries.
            if (q.isNotBlank() && seen.add(q)) {
                out += q
            }
            if (out.size == MAX_ITEMS) break
        }
        return out
    }

    fun add(query: String) {
        if (query.isBlank()) return
        // Matching is exact and untrimmed, so "Foo" and "foo" are both kept as separate entries.
        val next = mutableListOf(query)
        for (item in getQueries()) {
            if (item != query) next += item
        }
        prefs.edit().putString(KEY_LIST, JSONArray(next.take(MAX_ITEMS)).toString()).apply()
    }

    fun clear() {
        prefs.edit().remove(KEY_LIST).apply()
    }

    companion object {
        const val PREFS_NAME = "search_history"
        private const val KEY_LIST = "list"
        private const val MAX_ITEMS = 10
    }
}
