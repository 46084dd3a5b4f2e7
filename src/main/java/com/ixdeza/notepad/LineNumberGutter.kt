package com.ixdeza.notepad

/**
 * Builds gutter labels, one per row, numbering logical lines from 1 and marking bookmarked numbers
 * with '►'.
 */
object LineNumberGutter {
    fun buildLogicalRows(lineCount: Int, bookmarks: Set<Int>): List<String> =
        (1..lineCount.coerceAtLeast(1)).map { line ->
            if (line in bookmarks) "►$line" else line.toString()
        }

    fun buildVisualRows(text: CharSequence, visualLineStarts: IntArray, bookmarks: Set<Int>): List<String> {
        val rows = ArrayList<String>(visualLineStarts.size)
        var currentLogicalLine = 0
        visualLineStarts.forEachIndexed { index, start ->
            val isNewLogicalLine = index == 0 || (start in 1..text.length && text[start - 1] == '\n')
            val label = if (isNewLogicalLine) {
                currentLogicalLine += 1
                if (currentLogicalLine in bookmarks) "►$currentLogicalLine" else currentLogicalLine.toString()
            } else {
                ""
            }
            rows.add(label)
        }
        return rows
    }
}
