/*
 * Checks SearchManager directly, with no activity. performSearchDetailed returns match positions,
 * lengths and error flags; updateResults stores them; navigate, replaceOne and replaceAll then
 * work on that stored state. The find extension performs both steps, so each navigation or
 * replacement test calls it first. The last two tests cover ExtendedEscapeDecoder and
 * buildWebSearchUrl.
 */
package com.ixdeza.notepad

import android.text.SpannableStringBuilder
import com.ixdeza.notepad.SearchManager.SearchMode.EXTENDED
import com.ixdeza.notepad.SearchManager.SearchMode.NORMAL
import com.ixdeza.notepad.SearchManager.SearchMode.REGEX
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SearchRulesTest {
    /** Searches and stores the results, as runDetailedSearch and applySearchResults do. */
    private fun SearchManager.find(query: String, text: String, mode: SearchManager.SearchMode) =
        performSearchDetailed(query, text, mode)
            .also { updateResults(it.positions, it.lengths, query, mode, it.invalidPattern, it.invalidEscape) }

    /**
     * Pairs positions with lengths so that one assertion checks both lists.
     */
    private fun SearchManager.SearchResults.found() = positions to lengths

    @Test
    fun searchModesFindNonOverlappingMatchesAndReportBadInput() {
        val sm = SearchManager()
        // Literal modes ignore case and never overlap.
        assertEquals(listOf(0, 2) to listOf(2, 2), sm.performSearchDetailed("aa", "aAaa", NORMAL).found())
        // Extended mode decodes the query to a, tab, b and then matches it without regard to case,
        // so "A\tB" matches at 0 with length 3.
        assertEquals(listOf(0) to listOf(3), sm.performSearchDetailed("a\\tb", "A\tB a b", EXTENDED).found())
        // Regex: case-sensitive, ^ at every line, empty matches dropped.
        assertEquals(listOf(0, 6) to listOf(2, 1), sm.performSearchDetailed("^b+", "bb\nBb\nb", REGEX).found())
        // x* also matches empty strings at 0, 3 and 4; these are dropped, which leaves "xx" at 1.
        assertEquals(listOf(1) to listOf(2), sm.performSearchDetailed("x*", "axxb", REGEX).found())
        assertEquals(emptyList<Int>(), sm.performSearchDetailed("", "abc", REGEX).positions)
        assertTrue(sm.performSearchDetailed("(", "(", REGEX).invalidPattern)
        assertTrue(sm.performSearchDetailed("a\\q", "a", EXTENDED).invalidEscape)
    }

    @Test
    fun navigationWrapsBothWays() {
        val sm = SearchManager()
        // With no stored results there is nothing to move to, so navigate returns null.
        assertNull(sm.navigate(1))
        sm.find("a", "a a a", NORMAL)
        // The current match starts as the first one, so stepping back wraps to 4 and stepping
        // forward again returns to 0.
        assertEquals(4, sm.navigate(-1))
        assertEquals(0, sm.navigate(1))
        assertEquals(2, sm.navigate(1))
    }

    @Test
    fun replaceOneExpandsGroupsOfTheCurrentMatchAndEscapes() {
        val sm = SearchManager()
        val names = SpannableStringBuilder("john smith, ann lee")
        // The matches are "john smith" at 0 and "ann lee" at 12; the next step makes the second
        // one current.
        sm.find("(\\w+) (\\w+)", names.toString(), REGEX)
        sm.navigate(1)
        // $2 and $1 refer to the groups of the current match only, so only "ann lee" is swapped.
        assertTrue(sm.replaceOne(names, "$2 $1"))
        assertEquals("john smith, lee ann", names.toString())

        val ext = SpannableStringBuilder("a.b")
        // Extended mode matches literally, so "." finds only the dot at 1.
        sm.find(".", ext.toString(), EXTENDED)
        // A replacement with a bad escape is refused and the text stays as it was, so the next
        // call still finds the dot.
        assertFalse(sm.replaceOne(ext, "\\q"))
        assertTrue(sm.replaceOne(ext, "\\n"))
        assertEquals("a\nb", ext.toString())

        val plain = SpannableStringBuilder("aBc")
        sm.find("b", plain.toString(), NORMAL)
        // In normal mode "$1" has no group meaning and is inserted as it is.
        assertTrue(sm.replaceOne(plain, "$1"))
        assertEquals("a$1c", plain.toString())

        sm.find("(", "(", REGEX)
        // With an invalid pattern stored, there is no match to replace.
        assertFalse(sm.replaceOne(SpannableStringBuilder("("), "x"))
    }

    @Test
    fun replaceOneInsertsAtEmptyRegexMatchesOneAfterAnother() {
        val sm = SearchManager()
        val text = SpannableStringBuilder("a\nb")
        sm.find("$", text.toString(), REGEX)
        // "$" yields only empty matches, which are not kept as results.
        assertFalse(sm.hasResults())
        // The third argument is a start offset; the first empty match at or after 0 is the end of
        // "a", which gives "a;\nb".
        assertTrue(sm.replaceOne(text, ";", 0))
        // The app searches again after each replacement and passes the cursor the last one left.
        sm.find("$", text.toString(), REGEX)
        assertTrue(sm.replaceOne(text, ";"))
        assertEquals("a;\nb;", text.toString())
        // No empty match is left after the last insertion, so nothing changes.
        assertFalse(sm.replaceOne(text, ";"))
        assertEquals("a;\nb;", text.toString())
    }

    @Test
    fun replaceAllByModeWithGroupsAndEscapes() {
        val sm = SearchManager()
        sm.find("(\\d+)", "a1b22", REGEX)
        // Each match is wrapped using its own first group, and the count is 2.
        assertEquals("a[1]b[22]" to 2, sm.replaceAll("a1b22", "[$1]"))
        // A template naming a missing group is inserted literally.
        assertEquals("a$9b$9" to 2, sm.replaceAll("a1b22", "$9"))
        sm.find("cat", "Cat cat", NORMAL)
        // In normal mode "$0" is literal text, so both matches become "$0".
        assertEquals("$0 $0" to 2, sm.replaceAll("Cat cat", "$0"))
        sm.find("\\t", "a\tb", EXTENDED)
        assertEquals("a\nb" to 1, sm.replaceAll("a\tb", "\\n"))
        // An invalid hex escape in the replacement leaves the text unchanged and reports 0
        // replacements.
        assertEquals("a\tb" to 0, sm.replaceAll("a\tb", "\\x4"))
        sm.find("(", "(x", REGEX)
        // An invalid stored pattern replaces nothing.
        assertEquals("(x" to 0, sm.replaceAll("(x", "y"))
    }

    @Test
    fun escapeDecoderDecodesAllEscapesAndStopsAtTheFirstBadOne() {
        // Shows \n, \r, \t, \0, an escaped backslash and hex escapes written with either x or X.
        assertEquals(
            ExtendedEscapeDecoder.DecodeResult("a\n\r\t\u0000\\Az"),
            ExtendedEscapeDecoder.decode("a\\n\\r\\t\\0\\\\\\x41\\X7a")
        )
        // A trailing backslash, an unknown escape letter and a non-hex digit each end decoding
        // with the text read so far, "ab", and invalid set.
        for (bad in listOf("ab\\", "ab\\q", "ab\\x4g")) {
            assertEquals(bad, ExtendedEscapeDecoder.DecodeResult("ab", invalid = true), ExtendedEscapeDecoder.decode(bad))
        }
    }

    @Test
    fun webSearchUrlEncodesTheTrimmedQueryAndRefusesABlankOne() {
        // A query that is blank after trimming yields no URL.
        assertNull(buildWebSearchUrl("https://s?q=%s", " \n\t"))
        // The query is trimmed and percent-encoded as UTF-8: space becomes %20, "-._~" stay, "/",
        // "&", "+" and "%" are encoded, and only the first %s is filled.
        assertEquals(
            "https://s?q=a%20b%C3%A9-._~%2F%26%2B%25&l=%s",
            buildWebSearchUrl("https://s?q=%s&l=%s", "  a bé-._~/&+%\n")
        )
    }
}
