package com.ixdeza.notepad

import android.net.Uri
import android.widget.Toast

internal fun saveTabs(tabsToSave: List<Pair<Uri, String>>, activity: MainActivity) {
	for ((uri, content) in tabsToSave) {
		try {
			// The same "wt" write as a manual save, so a null stream fails like a write.
			saveToFile(activity, uri, content)
		} catch (e: Exception) {
			// A tab that fails to save is reported; the others are still written
			activity.runOnUiThread {
				Toast.makeText(activity, activity.getString(R.string.error_writing_file, e.message), Toast.LENGTH_LONG).show()
			}
		}
	}
}
