/*
 * When word wrap is on, rebuilds the line-number gutter rows from the editor's current layout.
 */
package com.ixdeza.notepad

import android.view.View

class LineNumbersPreDrawRunnable(
	private val view: View,
	private val activity: MainActivity,
	private val gen: Int
) : Runnable {
	override fun run() {
		// A newer generation means a later update replaced this one, so this run does nothing.
		if (!activity.isWordWrap || gen != activity.gutterUpdateGeneration) return
		val layout = activity.editText.layout ?: return
		val logicalCount	 = layout.lineCount
		// Each layout line, which with wrapping is one wrapped row, is passed as a visual start.
		val logicalStarts = IntArray(logicalCount) { layout.getLineStart(it) }
		val rows = LineNumberGutter.buildVisualRows(
			text				= activity.editText.text ?: "",
			visualLineStarts = logicalStarts,
			bookmarks		 = activity.bookmarks
		)
		activity.applyLineNumberRows(rows)
		// Reset after drawing, with the bookmark hash kept alongside.
		activity.displayedLineCount	 = -1
		activity.displayedBookmarksHash = activity.bookmarks.hashCode()
	}
}
