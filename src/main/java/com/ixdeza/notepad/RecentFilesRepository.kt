/*
 * Stores up to ten recently opened files as a JSON array under the key "list" in private
 * preferences, newest first. Each entry holds a uri, a name, the open time in epoch milliseconds
 * and a pinned flag. addToRecent rewrites the whole array, getRecentFiles parses it and sorts
 * pinned entries first, and togglePin flips one flag. Every method re-reads the stored string, so
 * no state is cached besides the preferences handle. The class also maps file extensions to the
 * badge colors and labels used by the adapters.
 */
package com.ixdeza.notepad

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import androidx.core.content.ContextCompat
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class RecentFilesRepository(private val context: Context) {
    /**
     * time is already formatted for display, and uri is kept as its string form to match the
     * stored JSON.
     */
    data class RecentItem(
        val name: String,
        val time: String,
        val uri: String,
        val pinned: Boolean = false
    )

    /**
     * Lazy, so constructing the repository does not open the preferences.
     */
    private val prefs by lazy {
        context.getSharedPreferences("recent_files", Context.MODE_PRIVATE)
    }
    private val maxItems = 10

    fun addToRecent(uri: Uri, fileName: String) {
        val listStr = prefs.getString("list", "[]") ?: "[]"
        val arr = JSONArray(listStr)
        // Carries over the pin state of an existing entry with the same uri, so reopening a pinned
        // file keeps it pinned.
        var pinned = false
        for (i in 0 until arr.length()) {
            val obj = arr.getJSONObject(i)
            if (obj.getString("uri") == uri.toString()) {
                pinned = obj.optBoolean("pinned", false)
                break
            }
        }
        // The array is rebuilt with the new entry first and every other entry after it in the old
        // order, minus the duplicate: opening B in [A, B, C] gives [B, A, C].
        val newArr = JSONArray()
        val newObj = JSONObject()
        newObj.put("uri", uri.toString())
        newObj.put("name", fileName)
        newObj.put("time", System.currentTimeMillis())
        newObj.put("pinned", pinned)
        newArr.put(newObj)
        for (i in 0 until arr.length()) {
            val obj = arr.getJSONObject(i)
            if (obj.getString("uri") != uri.toString()) newArr.put(obj)
        }
        // Drop the oldest unpinned entries until the list fits; pinned ones are never dropped.
        while (newArr.length() > maxItems) {
            var removeIndex = -1
            // Scans from the end (oldest) for the last unpinned entry; the new one at 0 stays.
            for (i in newArr.length() - 1 downTo 1) {
                val obj = newArr.getJSONObject(i)
                if (!obj.optBoolean("pinned", false)) {
                    removeIndex = i
                    break
                }
            }
            if (removeIndex != -1) {
                newArr.remove(removeIndex)
            } else {
                // When every entry after index 0 is pinned, nothing can be dropped and the list
                // stays longer than maxItems. For example, eleven entries with ten of them pinned
                // remain eleven.
                break
            }
        }
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so the next read already sees the new list.
        prefs.edit().putString("list", newArr.toString()).apply()
    }

    fun getRecentFiles(): List<RecentItem> {
        val listStr = prefs.getString("list", "[]") ?: "[]"
        val arr = JSONArray(listStr)
        if (arr.length() == 0) return emptyList()
        val dateFormat =
            SimpleDateFormat("dd.MM.yy HH:mm", Locale.getDefault())
        val items = mutableListOf<RecentItem>()
        for (i in 0 until arr.length()) {
            val obj = arr.getJSONObject(i)
            val name = obj.getString("name")
            // An entry without a time shows an empty string instead of failing.
            val time = if (obj.has("time"))
                dateFormat.format(Date(obj.getLong("time"))) else ""
            val uri = obj.getString("uri")
            val pinned = obj.optBoolean("pinned", false)
            items += RecentItem(name, time, uri, pinned)
        }
        // sortedWith is stable, so pinned entries move to the top and each group keeps its
        // newest-first order.
        return items.sortedWith(RecentItemPinnedComparator())
    }

    fun togglePin(uri: String) {
        val listStr = prefs.getString("list", "[]") ?: "[]"
        val arr = JSONArray(listStr)
        for (i in 0 until arr.length()) {
            val obj = arr.getJSONObject(i)
            // A uri that is not found leaves the array unchanged, but it is still written back.
            if (obj.getString("uri") == uri) {
                obj.put("pinned", !obj.optBoolean("pinned", false))
                break
            }
        }
        prefs.edit().putString("list", arr.toString()).apply()
    }

    fun clearHistory() {
        // Removing the key makes later reads fall back to "[]", that is, an empty list.
        prefs.edit().remove("list").apply()
    }

    fun getExtensionColor(fileName: String): Int {
        // Only the part after the last dot counts, lowercased: "notes.Backup.JSON" gives "json". A
        // name without a dot gives "", which falls to the default color.
        val ext = fileName.substringAfterLast('.', "").lowercase(Locale.ROOT)
        val res = when (ext) {
            "json" -> R.color.ext_json
            "xml" -> R.color.ext_xml
            "yaml", "yml" -> R.color.ext_yaml
            "txt" -> R.color.ext_txt
            "html", "htm" -> R.color.ext_html
            "php" -> R.color.ext_php
            "css" -> R.color.ext_css
            "js" -> R.color.ext_js
            "md", "markdown" -> R.color.ext_markdown
            "sql" -> R.color.ext_sql
            "py" -> R.color.ext_python
            "csv" -> R.color.ext_csv
            else -> R.color.ext_default
        }
        return ContextCompat.getColor(context, res)
    }

    fun getExtensionLabel(fileName: String): String {
        val ext = fileName.substringAfterLast('.', "")
        // A name ending in a dot also yields an empty extension and so gets "TXT"; "a.tar.gz"
        // gives "GZ".
        return if (ext.isNotEmpty()) ext.uppercase(Locale.ROOT) else "TXT"
    }
}
