package com.ixdeza.notepad

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.core.content.ContextCompat
import com.ixdeza.notepad.CustomSnippetsRepository.AddResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StoreRulesTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()

    private fun uri(name: String) = Uri.parse("file:///t/$name")
    private fun tab(name: String) = TabManager.Tab(uri = uri(name), fileName = name)
    /**
     * The selected tab's file name, or null when no tab is selected.
     */
    private val TabManager.current get() = currentTab?.fileName

    @Test
    fun closingATabKeepsOrMovesTheSelectionAsExpected() {
        val tabs = TabManager()
        "abcde".forEach { tabs.addTab(tab("$it")) }
        // switchTo reports whether the selection changed: the same index or an index past the end
        // returns false.
        assertTrue(tabs.switchTo(2))
        assertFalse(tabs.switchTo(2))
        assertFalse(tabs.switchTo(5))
        tabs.closeTab(4) // after the selected one
        assertEquals("c", tabs.current)
        tabs.closeTab(0) // before it
        assertEquals("c", tabs.current)
        // The tabs are now b, c and d with c selected at 1; closing it leaves d at the same index.
        tabs.closeTab(1) // the selected one: the next slides in
        assertEquals("d", tabs.current)
        tabs.closeTab(1) // the selected last one: the new last
        assertEquals("b", tabs.current)
        // With only b left, index 1 is out of range and closeTab returns null.
        assertNull(tabs.closeTab(1))
        tabs.closeTab(0)
        assertEquals(-1 to null, tabs.currentIndex to tabs.current)
    }

    @Test
    fun addingInTheBackgroundFindingByUriAndTheModifiedMark() {
        val tabs = TabManager()
        tabs.addTab(tab("a"))
        // Adding without selecting returns the new tab's index and leaves "a" selected.
        assertEquals(1, tabs.addTab(tab("b"), select = false))
        assertEquals("a", tabs.current)
        assertEquals(1, tabs.findTabByUri(uri("b")))
        assertEquals(-1, tabs.findTabByUri(uri("z")))
        tabs.getTab(1)!!.isModified = true
        // A modified tab's title gets a bullet prefix.
        assertEquals("• b", tabs.getTab(1)!!.title)
    }

    @Test
    fun recentFilesKeepTenNewestFirstWithPinnedOnTop() {
        val repo = RecentFilesRepository(app)
        fun open(i: Int) = repo.addToRecent(uri("f$i"), "f$i")
        fun names() = repo.getRecentFiles().map { it.name }
        (0..9).forEach(::open)
        repo.togglePin(uri("f0").toString())
        open(10)
        open(11)
        // The limit is ten: f1 and f2 fall out as the oldest unpinned entries, and the pinned f0
        // stays first.
        assertEquals((listOf(0) + (11 downTo 3)).map { "f$it" }, names())
        open(0) // reopening keeps the pin
        // Opening f5 again moves it to the front of the unpinned part, below the pinned f0.
        open(5)
        assertEquals(listOf("f0", "f5", "f11", "f10"), names().take(4))
        // Once unpinned, f0 is placed by its last open, which came just before f5's.
        repo.togglePin(uri("f0").toString())
        assertEquals(listOf("f5", "f0", "f11"), names().take(3))

        // With every entry pinned, a newly opened file is still listed.
        repo.getRecentFiles().forEach { repo.togglePin(it.uri) }
        // With ten pinned entries, the newest unpinned file still gets a place, so the list grows
        // to 11; f13 pushes out f12 and comes after all pinned entries.
        open(12)
        open(13)
        assertEquals(11, names().size)
        assertEquals("f13", names().last())
        repo.clearHistory()
        assertEquals(emptyList<String>(), names())
    }

    @Test
    fun recentFileBadgesFollowTheExtension() {
        val repo = RecentFilesRepository(app)
        // The badge is the upper-cased extension; a name without a dot or with nothing after it
        // gets TXT.
        assertEquals(listOf("JSON", "TXT", "TXT"), listOf("a.json", "Makefile", "a.").map(repo::getExtensionLabel))
        // Colour lookup ignores case, and .yml shares the YAML colour.
        assertEquals(ContextCompat.getColor(app, R.color.ext_json), repo.getExtensionColor("A.JSON"))
        assertEquals(ContextCompat.getColor(app, R.color.ext_yaml), repo.getExtensionColor("x.yml"))
        assertEquals(ContextCompat.getColor(app, R.color.ext_default), repo.getExtensionColor("Makefile"))
    }

    @Test
    fun searchHistoryKeepsTenDistinctNewestFirst() {
        val repo = SearchHistoryRepository(app)
        (0..11).forEach { repo.add("q$it") }
        // Adding an existing query moves it to the front without duplicating it; q0 and q1 have
        // already dropped out under the limit of ten.
        repo.add("q5")
        // A blank query is not stored.
        repo.add("  ")
        assertEquals(listOf(5, 11, 10, 9, 8, 7, 6, 4, 3, 2).map { "q$it" }, repo.getQueries())
        // A corrupt stored list does not fail; the next add starts again from an empty history.
        app.getSharedPreferences(SearchHistoryRepository.PREFS_NAME, Context.MODE_PRIVATE)
            .edit().putString("list", "{broken").commit()
        repo.add("x")
        assertEquals(listOf("x"), repo.getQueries())
        repo.clear()
        assertEquals(emptyList<String>(), repo.getQueries())
    }

    @Test
    fun customSnippetsAreLimitedTo30AndReplacedByName() {
        val repo = CustomSnippetsRepository(app)
        // A blank name or blank content is refused.
        assertEquals(AddResult.INVALID, repo.saveSnippet(" ", "x"))
        assertEquals(AddResult.INVALID, repo.saveSnippet("n", " \n"))
        for (i in 1..30) assertEquals(AddResult.ADDED, repo.saveSnippet("s$i", "c$i"))
        // At 30 snippets a new name is refused.
        assertEquals(AddResult.LIMIT_REACHED, repo.saveSnippet("s31", "c"))
        // The name is trimmed and matches s1, so it is replaced even at the limit, and the
        // replaced snippet moves to the front of the newest-first list.
        assertEquals(AddResult.REPLACED, repo.saveSnippet(" s1 ", "new"))
        val list = repo.getSnippets()
        assertEquals(30, list.size)
        assertEquals(listOf(SnippetsProvider.Snippet("s1", "new"), SnippetsProvider.Snippet("s30", "c30")), list.take(2))
        repo.deleteSnippet("s2")
        assertEquals(29, repo.getSnippets().size)
        // Deleting frees a slot, so a new name is accepted again.
        assertEquals(AddResult.ADDED, repo.saveSnippet("s31", "c"))
    }
}
