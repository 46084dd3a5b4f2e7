/*
 * Applies a finished background search to the search UI and discards it if the editor text, query
 * or mode changed after it was scheduled. Accepted results are stored in searchManager, and then a
 * single branch sets the counter and spans. An empty query clears everything, and an invalid regex
 * or escape shows an error and toasts once per mode-and-query pair. Otherwise the matches are
 * highlighted and scrolled to.
 */
package com.ixdeza.notepad

import android.widget.Toast

internal suspend fun MainActivity.applySearchResults(
        scheduledText: String,
        scheduledQuery: String,
        scheduledMode: SearchManager.SearchMode,
        results: SearchManager.SearchResults,
        hadFocus: Boolean
    ) {
        // Ignore results from an older scheduled search if the UI changed meanwhile.
        val queryChanged =
            searchQuery.text.toString() != scheduledQuery ||
            searchMode != scheduledMode

        // Stale results would place spans at offsets that no longer fit the current text.
        if (editText.text.toString() != scheduledText || queryChanged) {
            return
        }

        searchManager.updateResults(
            results.positions,
            results.lengths,
            scheduledQuery,
            scheduledMode,
            results.invalidPattern,
            results.invalidEscape
        )

        // applyHighlightTokens checks this flag before it redraws search spans over fresh syntax
        // spans.
        searchResultsValid = true

        when {
            scheduledQuery.isEmpty() -> {
                lastInvalidSearchError = null
                searchCounter.text = ""
                clearSearchSpans()
            }

            results.invalidPattern -> {
                searchCounter.text =
                    getString(R.string.invalid_regex)
                clearSearchSpans()
                keepSearchQueryEditable(hadFocus)

                // Because the key pairs mode with query, re-running the same bad pattern in the
                // same mode, for example after a document edit, shows no second toast.
                val errorKey = scheduledMode to scheduledQuery
                if (lastInvalidSearchError != errorKey) {
                    Toast.makeText(
                        this,
                        R.string.invalid_regex,
                        Toast.LENGTH_SHORT
                    ).show()
                    lastInvalidSearchError = errorKey
                }
            }

            results.invalidEscape -> {
                searchCounter.text =
                    getString(R.string.invalid_escape)
                clearSearchSpans()
                keepSearchQueryEditable(hadFocus)

                val errorKey = scheduledMode to scheduledQuery
                if (lastInvalidSearchError != errorKey) {
                    Toast.makeText(
                        this,
                        R.string.invalid_escape,
                        Toast.LENGTH_SHORT
                    ).show()
                    lastInvalidSearchError = errorKey
                }
            }

            else -> {
                // Resetting the key lets a later invalid pattern toast again, even if it is the
                // same one as before.
                lastInvalidSearchError = null

                if (!searchManager.hasResults()) {
                    searchCounter.text =
                        getString(R.string.search_no_results)
                    clearSearchSpans()
                } else {
                    applySearchSpans()
                    scrollToCurrentMatch()
                }
            }
        }
    }
