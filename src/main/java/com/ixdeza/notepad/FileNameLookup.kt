/*
 * Looks up a file's display name via the activity; may be null.
 */
package com.ixdeza.notepad

import android.net.Uri

internal fun fileNameOf(activity: MainActivity, uri: Uri): String? =
	activity.getFileName(uri)
