/*
 * Re-reads a file's text through the activity, as a suspending call.
 */
package com.ixdeza.notepad

import android.net.Uri

internal suspend fun reloadFileContent(activity: MainActivity, uri: Uri): String =
	activity.readFileContent(uri)
