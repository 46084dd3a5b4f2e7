/*
 * Supplies the ordering that getRecentFiles applies to recent entries.
 */
package com.ixdeza.notepad

import kotlin.comparisons.compareValues

// Orders pinned items before unpinned ones.
internal class RecentItemPinnedComparator : Comparator<RecentFilesRepository.RecentItem> {
    /**
     * The arguments are swapped, so true sorts before false. Equal pin states compare as 0 and
     * leave their relative order to the stable sort.
     */
    override fun compare(
        a: RecentFilesRepository.RecentItem,
        b: RecentFilesRepository.RecentItem
    ): Int = compareValues(b.pinned, a.pinned)
}
