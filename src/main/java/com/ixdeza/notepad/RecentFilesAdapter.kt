/*
 * Binds each recent-file entry to a recent_item row. The row shows a rounded badge with the
 * extension label, a background color from the repository and a contrasting text color from the
 * activity. It also shows the name, the already formatted time and a pin marker. A recycled
 * convertView is rebound rather than inflated again.
 */
package com.ixdeza.notepad

import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import java.util.Locale

class RecentFilesAdapter(
    private val mainActivity: MainActivity,
    items: List<RecentFilesRepository.RecentItem>,
    resource: Int
) : ArrayAdapter<RecentFilesRepository.RecentItem>(mainActivity, resource, items) {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView
            ?: mainActivity.layoutInflater.inflate(R.layout.recent_item, parent, false)
        // A null item returns the row as it is, without binding any of its fields.
        val item = getItem(position) ?: return view

        val badge = view.findViewById<TextView>(R.id.recent_badge)
        badge.text = mainActivity.recentFilesRepository.getExtensionLabel(item.name)
        val bgColor = mainActivity.recentFilesRepository.getExtensionColor(item.name)
        val bg = GradientDrawable()
        bg.shape = GradientDrawable.RECTANGLE
        bg.cornerRadius = 8f
        bg.setColor(bgColor)
        badge.background = bg
        // The key passed here has no default for substringAfterLast, so a name without a dot
        // passes the whole lowercased name, while the label falls back to TXT.
        badge.setTextColor(
            mainActivity.badgeTextColor(
                item.name.substringAfterLast('.').lowercase(Locale.ROOT),
                bgColor
            )
        )

        view.findViewById<TextView>(R.id.recent_name).text = item.name
        view.findViewById<TextView>(R.id.recent_time).text = item.time
        // Visibility is set in both branches because a reused row may still show the pin from its
        // previous entry.
        view.findViewById<TextView>(R.id.recent_pin).visibility =
            if (item.pinned) android.view.View.VISIBLE else android.view.View.GONE
        return view
    }
}
