/*
 * Binds snippets to snippet_item rows by setting the name and a badge. When the activity reports
 * an extension for a snippet, the badge shows it in uppercase, colored by the recent-files
 * extension palette with a contrasting text color. Otherwise the badge is hidden.
 */
package com.ixdeza.notepad

import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import java.util.Locale

class SnippetAdapter(
    private val mainActivity: MainActivity,
    items: List<SnippetsProvider.Snippet>,
    resource: Int
) : ArrayAdapter<SnippetsProvider.Snippet>(mainActivity, resource, items) {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView
            ?: mainActivity.layoutInflater.inflate(R.layout.snippet_item, parent, false)
        val item = getItem(position) ?: return view

        val badge = view.findViewById<TextView>(R.id.snippet_badge)
        val ext = mainActivity.snippetExt(item.name)
        if (ext.isNotEmpty()) {
            badge.text = ext.uppercase(Locale.ROOT)
            badge.visibility = android.view.View.VISIBLE
            val bg = GradientDrawable()
            bg.shape = GradientDrawable.RECTANGLE
            bg.cornerRadius = 8f
            // Prefixing "file." gives getExtensionColor a name whose last-dot part is the
            // extension, so "py" becomes "file.py" and takes the Python color.
            bg.setColor(mainActivity.recentFilesRepository.getExtensionColor("file.$ext"))
            badge.background = bg
            // The color is looked up again with the same argument, so the text color is chosen
            // against the same background color.
            badge.setTextColor(
                mainActivity.badgeTextColor(
                    ext,
                    mainActivity.recentFilesRepository.getExtensionColor("file.$ext")
                )
            )
        } else {
            // The badge is hidden explicitly because a reused row may still show it from a
            // previous snippet.
            badge.visibility = android.view.View.GONE
        }

        view.findViewById<TextView>(R.id.snippet_name).text = item.name
        return view
    }
}
