package com.ixdeza.notepad

import android.net.Uri

internal fun saveTabs(tabsToSave: List<Pair<Uri, String>>, activity: MainActivity) {
	for ((uri, content) in tabsToSave) {
		try {
			// "wt" truncates first, so shorter content leaves no stale tail; a null stream skips
			// silently.
			activity.contentResolver.openOutputStream(uri, "wt")?.use { stream ->
				stream.write(content.toByteArray(Charsets.UTF_8))
				stream.flush()
			}
		} catch (e: Exception) {
			// A tab that fails to save is skipped; the others are still written
		}
	}
}
