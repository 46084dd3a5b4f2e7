/*
 * Delegates a search of a fixed text snapshot in the given mode to searchManager.
 */
package com.ixdeza.notepad

internal suspend fun MainActivity.runDetailedSearch(
        query: String,
        textSnapshot: String,
        mode: SearchManager.SearchMode
    ): SearchManager.SearchResults =
        searchManager.performSearchDetailed(query, textSnapshot, mode)
