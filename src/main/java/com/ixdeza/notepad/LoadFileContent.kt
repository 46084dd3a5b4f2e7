/*
 * Reads a file's text through the activity, suspending until done.
 */
package com.ixdeza.notepad

import android.net.Uri

internal suspend fun loadFileContent(activity: MainActivity, uri: Uri): String =
	activity.readFileContent(uri)
