package com.ixdeza.notepad

import android.net.Uri
import android.widget.Toast

internal fun saveTabs(tabsToSave: List<Pair<Uri, String>>, activity: MainActivity) {
	for ((uri, content) in tabsToSave) {
		try {
			// "wt" truncates first, so shorter content leaves no stale tail; a null stream fails
			// like a write.
			activity.contentResolver.openOutputStream(uri, "wt")?.use { stream ->
				stream.write(content.toByteArray(Charsets.UTF_8))
				stream.flush()
			} ?: throw IllegalStateException(activity.getString(R.string.stream_unavailable))
		} catch (e: Exception) {
			// A tab that fails to save is reported; the others are still written
			activity.runOnUiThread {
				Toast.makeText(activity, activity.getString(R.string.error_writing_file, e.message), Toast.LENGTH_LONG).show()
			}
		}
	}
}
