package com.ixdeza.notepad

import android.net.Uri
import java.io.OutputStream

internal fun saveToFile(activity: MainActivity, uri: Uri, content: String) {
	// A null stream throws here, so callers (saveTabs too) see the failure.
	activity.contentResolver.openOutputStream(uri, "wt")?.use { stream: OutputStream ->
		stream.write(content.toByteArray(Charsets.UTF_8))
		stream.flush()
	} ?: throw IllegalStateException(activity.getString(R.string.stream_unavailable))
}
