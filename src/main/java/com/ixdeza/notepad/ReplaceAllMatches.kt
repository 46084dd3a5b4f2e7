/*
 * Passes replace-all to the search manager and returns its text and integer.
 */
package com.ixdeza.notepad

internal fun replaceAllMatches(
	activity: MainActivity,
	currentText: String,
	replaceWith: String
): Pair<String, Int> =
	activity.searchManager.replaceAll(currentText, replaceWith)
