package com.ixdeza.notepad

import android.net.Uri

class TabManager {

    data class Tab(
        var uri: Uri?,
        var fileName: String,
        var text: String = "",
        var language: SyntaxHighlighter.Language = SyntaxHighlighter.Language.NONE,
        val bookmarks: MutableSet<Int> = linkedSetOf(),
        var cursorPosition: Int = 0,
        var isModified: Boolean = false,
        var languageOverride: SyntaxHighlighter.Language? = null,
        val undoRedoManager: UndoRedoManager = UndoRedoManager()
    ) {
        /**
         * The bullet prefix marks unsaved changes.
         */
        val title: String get() = if (isModified) "• $fileName" else fileName
    }

    private val tabs = mutableListOf<Tab>()
    // -1 means no tab is selected.
    var currentIndex = -1
        private set

    val tabCount: Int get() = tabs.size
    fun getTab(index: Int): Tab? = tabs.getOrNull(index)
    /**
     * Returns a copy of the list; the Tab objects themselves are shared and mutable.
     */
    fun allTabs(): List<Tab> = tabs.toList()
    val currentTab: Tab? get() = tabs.getOrNull(currentIndex)

    /** Adds a tab. By default switches the active tab to the newly added one. */
    fun addTab(tab: Tab, select: Boolean = true): Int {
        tabs.add(tab)
        // With select false the new index is still returned, but currentIndex stays unchanged,
        // possibly -1.
        if (select) currentIndex = tabs.size - 1
        return tabs.size - 1
    }

    /** Closes the tab. Returns the closed tab, or null on an invalid index. */
    fun closeTab(index: Int): Tab? {
        if (index < 0 || index >= tabs.size) return null
        val removed = tabs.removeAt(index)
        if (tabs.isEmpty()) {
            currentIndex = -1
        } else if (index < currentIndex) {
            // Removing a tab before the selected one shifts it left; this keeps the same tab
            // selected.
            currentIndex--
        } else if (index == currentIndex) {
            // Selects the tab that slid into the slot, or the new last one. E.g. three tabs, close
            // selected index 2: index becomes 1.
            currentIndex = index.coerceAtMost(tabs.size - 1)
        }
        return removed
    }

    /** Sets the active tab. Returns false if the index is invalid or did not change. */
    fun switchTo(index: Int): Boolean {
        if (index < 0 || index >= tabs.size || index == currentIndex) return false
        currentIndex = index
        return true
    }

    /** Returns the index of the tab with the given Uri, or -1 if not open. */
    fun findTabByUri(uri: Uri): Int = tabs.indexOfFirst { it.uri == uri }
}
