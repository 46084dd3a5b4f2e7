/*
 * Holds the chosen search mode, starting at NORMAL: cycle steps NORMAL, EXTENDED, REGEX and back,
 * returning the new mode, and reset restores NORMAL.
 */
package com.ixdeza.notepad

class SearchModeController {
    var mode: SearchManager.SearchMode = SearchManager.SearchMode.NORMAL
        private set

    fun cycle(): SearchManager.SearchMode {
        mode = when (mode) {
            SearchManager.SearchMode.NORMAL -> SearchManager.SearchMode.EXTENDED
            SearchManager.SearchMode.EXTENDED -> SearchManager.SearchMode.REGEX
            SearchManager.SearchMode.REGEX -> SearchManager.SearchMode.NORMAL
        }
        return mode
    }

    fun reset() {
        mode = SearchManager.SearchMode.NORMAL
    }
}
