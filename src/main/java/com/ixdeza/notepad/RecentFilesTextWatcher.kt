/*
 * Refilters the recent-files list on every edit of a text field by passing the shared item holder,
 * the adapter and the new text to updateRecentFilesList.
 */
package com.ixdeza.notepad

import android.text.Editable
import android.text.TextWatcher
import kotlin.jvm.internal.Ref

/**
 * allItems is a mutable reference, so each edit filters whatever list the holder currently
 * contains.
 */
internal class RecentFilesTextWatcher(
        private val allItems: Ref.ObjectRef<List<RecentFilesRepository.RecentItem>>,
        private val adapter: RecentFilesAdapter
    ) : TextWatcher {
        override fun beforeTextChanged(
            s: CharSequence?,
            start: Int,
            count: Int,
            after: Int
        ) = Unit

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

        override fun afterTextChanged(s: Editable?) {
            updateRecentFilesList(allItems, adapter, s.toString())
        }
    }
