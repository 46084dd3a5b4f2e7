/*
 * Persists named text snippets, newest first, as one JSON array string under the "list" key of a
 * private SharedPreferences file. Each write parses the whole array, builds a new one with the
 * changed entry at the front, and stores it with apply(). addSnippet and saveSnippet both replace
 * a same-named entry. addSnippet evicts entries from the tail to stay within maxItems, while
 * saveSnippet refuses a new name once the list is full.
 */
package com.ixdeza.notepad

import android.content.Context

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class CustomSnippetsRepository(private val context: Context) {

    private val prefs by lazy {
        context.getSharedPreferences("custom_snippets", Context.MODE_PRIVATE)
    }
    private val maxItems = 30

    /**
     * Returns entries in stored order, so the most recently added or saved snippet comes first.
     */
    fun getSnippets(): List<SnippetsProvider.Snippet> {
        val stored = prefs.getString("list", "[]") ?: "[]"
        val arr = JSONArray(stored)
        if (arr.length() == 0) return emptyList()
        val list = mutableListOf<SnippetsProvider.Snippet>()
        for (i in 0 until arr.length()) {
            val obj = arr.getJSONObject(i)
            list.add(
                SnippetsProvider.Snippet(
                    obj.getString("name"),
                    obj.getString("content")
                )
            )
        }
        return list
    }

    @Throws(JSONException::class)
    fun addSnippet(name: String, content: String) {
        // Names are trimmed before they are stored or compared, so " a " and "a" count as the same
        // snippet; a blank name or blank content is ignored silently.
        val trimmedName = name.trim()
        if (trimmedName.isEmpty() || content.isBlank()) return
        val stored = prefs.getString("list", "[]") ?: "[]"
        val existing = JSONArray(stored)
        val updated = JSONArray().apply {
            put(JSONObject().apply {
                put("name", trimmedName)
                put("content", content)
            })
            for (i in 0 until existing.length()) {
                val obj = existing.getJSONObject(i)
                if (obj.getString("name") != trimmedName) {
                    put(existing.getJSONObject(i))
                }
            }
        }
        // Trimming from the end drops the oldest entries, so adding a 31st name evicts the last
        // one.
        while (updated.length() > maxItems) {
            updated.remove(updated.length() - 1)
        }
        prefs.edit().putString("list", updated.toString()).apply()
    }

    fun saveSnippet(name: String, content: String): AddResult {
        val trimmedName = name.trim()
        if (trimmedName.isEmpty() || content.isBlank()) return AddResult.INVALID
        val stored = prefs.getString("list", "[]") ?: "[]"
        val existing = JSONArray(stored)
        val existingIndex = (0 until existing.length()).firstOrNull {
            existing.getJSONObject(it).getString("name") == trimmedName
        } ?: -1
        // Overwriting an existing name is still allowed at the limit, because it does not grow the
        // list.
        if (existingIndex == -1 && existing.length() >= maxItems) {
            return AddResult.LIMIT_REACHED
        }
        val updated = JSONArray().apply {
            put(JSONObject().apply {
                put("name", trimmedName)
                put("content", content)
            })
            for (i in 0 until existing.length()) {
                if (i != existingIndex) {
                    put(existing.getJSONObject(i))
                }
            }
        }
        prefs.edit().putString("list", updated.toString()).apply()
        return if (existingIndex == -1) AddResult.ADDED else AddResult.REPLACED
    }

    fun deleteSnippet(name: String) {
        val stored = prefs.getString("list", "[]") ?: "[]"
        val existing = JSONArray(stored)
        val updated = JSONArray().apply {
            for (i in 0 until existing.length()) {
                val obj = existing.getJSONObject(i)
                // Compares the name exactly as given, without trimming, and removes every entry
                // with that name.
                if (obj.getString("name") != name) {
                    put(existing.getJSONObject(i))
                }
            }
        }
        prefs.edit().putString("list", updated.toString()).apply()
    }

    enum class AddResult {
        ADDED,
        REPLACED,
        LIMIT_REACHED,
        INVALID
    }
}
