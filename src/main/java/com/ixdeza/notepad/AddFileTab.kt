/*
 * Adds a file as a new editor tab, then refreshes the editor and tab bar.
 */
package com.ixdeza.notepad

import android.net.Uri

internal fun addFileTab(activity: MainActivity, uri: Uri, fileName: String, content: String, language: SyntaxHighlighter.Language) {
	// Runs first, while the editor still shows the tab being left.
	activity.saveCurrentTabState()
	val tab = TabManager.Tab(
		uri         = uri,
		fileName    = fileName,
		text        = content,
		language    = language
	)
	activity.tabManager.addTab(tab)
	activity.loadTabIntoEditor()
	activity.renderTabBar()
}
