/*
 * Checks SyntaxHighlighter per language by finding sample fragments in a text and asserting exact
 * tokens at their offsets. Tokens are half-open ranges, start inclusive and end exclusive. The
 * fragment helper covers tokenize for each language; the remaining tests check language detection
 * from file names and how applyTokens turns tokens into spans. That includes CSV column colours in
 * the light and night themes and leaving search highlight spans untouched.
 */
package com.ixdeza.notepad

import android.content.res.Configuration
import android.text.SpannableStringBuilder
import android.text.Spanned
import com.ixdeza.notepad.SyntaxHighlighter.Language
import com.ixdeza.notepad.SyntaxHighlighter.SyntaxToken
import com.ixdeza.notepad.SyntaxHighlighter.TokenType
import com.ixdeza.notepad.SyntaxHighlighter.TokenType.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SyntaxHighlighterTest {
    private val highlighter by lazy { SyntaxHighlighter(RuntimeEnvironment.getApplication()) }

    /** Each part (its first occurrence) is one token of the given type; a null type means no token touches it. */
    private fun check(language: Language, text: String, vararg parts: Pair<String, TokenType?>) {
        val tokens = highlighter.tokenize(text, language)
        for ((part, type) in parts) {
            // Only the first occurrence of each fragment is checked, so fragments are chosen to
            // appear first where they are meant.
            val start = text.indexOf(part)
            assertTrue("$part not in text", start >= 0)
            if (type == null) {
                // A token touches the fragment when it ends after the fragment starts and starts
                // before it ends.
                assertTrue("$language: $part got ${tokens.filter { it.end > start && it.start < start + part.length }}",
                    tokens.none { it.end > start && it.start < start + part.length })
            } else {
                // Exact equality: the token must begin and end exactly at the fragment's bounds.
                assertTrue("$language: $part as $type in $tokens", SyntaxToken(start, start + part.length, type) in tokens)
            }
        }
    }

    /**
     * The ">" inside the quoted class value stays in the VALUE token, unquoted q is a value too,
     * plain text gets no token, and the entity &amp; is CONSTANT.
     */
    @Test
    fun html() = check(
        Language.HTML, "<!DOCTYPE html><!-- c --><div class=\"a>b\" id=q>x &amp; y</div>",
        "<!DOCTYPE html>" to KEYWORD, "<!-- c -->" to COMMENT, "<div" to TAG, "class" to ATTR, "=" to PUNCTUATION,
        "\"a>b\"" to VALUE, "q" to VALUE, "x " to null, "&amp;" to CONSTANT, "</div" to TAG
    )

    /**
     * The XML declaration is one KEYWORD token, and the CDATA section is one STRING even though it
     * contains a tag.
     */
    @Test
    fun xml() = check(
        Language.XML, "<?xml version=\"1.0\"?><a at='1'><![CDATA[<b>]]></a>",
        "<?xml version=\"1.0\"?>" to KEYWORD, "<![CDATA[<b>]]>" to STRING, "<a" to TAG, "at" to ATTR, "'1'" to VALUE
    )

    /**
     * Markup outside the PHP block is still highlighted, ECHO is a keyword in upper case, and the
     * // comment ends just before "?>".
     */
    @Test
    fun php() = check(
        Language.PHP, "<p>hi</p><?php ECHO \$x = strlen(\"a\"); // c ?> <b>",
        "<p" to TAG, "hi" to null, "<?php" to TAG, "ECHO" to KEYWORD, "\$x" to VARIABLE, "strlen" to FUNC,
        "\"a\"" to STRING, "// c " to COMMENT, "?>" to TAG, "<b" to TAG
    )

    /**
     * The at-rule and the selector each include the trailing space before "{", a hex colour counts
     * as NUMBER, and so does a signed number with a unit.
     */
    @Test
    fun css() = check(
        Language.CSS, "/* c */ @media screen { .a > b { color: #fff; margin: -1.5em !important; font: \"x\" } }",
        "/* c */" to COMMENT, "@media screen " to KEYWORD, ".a > b " to SELECTOR, "color" to PROPERTY,
        "#fff" to NUMBER, "-1.5em" to NUMBER, "!important" to KEYWORD, "\"x\"" to STRING, "margin" to PROPERTY
    )

    /**
     * Escaped quotes and backslashes stay inside their strings, the backtick string spans a
     * newline, an unclosed double-quoted string stops at the line end so z has no token, and bar
     * is not FUNC because no "(" follows it.
     */
    @Test
    fun js() = check(
        Language.JS, "// c\nconst f = foo(1.5, \"s\\\"q\", 'q\\\\', `t\n`) /* b */ && true; bar \"open\nz",
        "// c" to COMMENT, "const" to KEYWORD, "f " to null, "=" to OPERATOR, "foo" to FUNC, "(" to PUNCTUATION,
        "1.5" to NUMBER, "\"s\\\"q\"" to STRING, "'q\\\\'" to STRING, "`t\n`" to STRING, "/* b */" to COMMENT,
        "&&" to OPERATOR, "true" to CONSTANT, "bar" to null,
        "\"open" to STRING, "z" to null
    )

    /**
     * Object keys are PROPERTY while string values are STRING, and the number includes its sign
     * and exponent.
     */
    @Test
    fun json() = check(
        Language.JSON, "{\"k\": \"v\", \"n\": -1.5e3, \"b\": [true, null]}",
        "\"k\"" to PROPERTY, "\"v\"" to STRING, "-1.5e3" to NUMBER, "true" to CONSTANT, "null" to CONSTANT,
        "{" to PUNCTUATION, "[" to PUNCTUATION
    )

    /**
     * Columns cycle through VALUE, NUMBER and FUNC and start over on each row; a quoted cell with
     * a doubled quote and a comma is a single cell.
     */
    @Test
    fun csv() = check(
        Language.CSV, "a,\"b,\"\"c\",3\nx,y",
        "a" to VALUE, "\"b,\"\"c\"" to NUMBER, "3" to FUNC, "x" to VALUE, "y" to NUMBER
    )

    @Test
    fun neighbouringCsvColumnsNeverShareAColourInEitherTheme() {
        val app = RuntimeEnvironment.getApplication()
        val byTheme = listOf(Configuration.UI_MODE_NIGHT_NO, Configuration.UI_MODE_NIGHT_YES).map { night ->
            val config = Configuration(app.resources.configuration)
            // Clears the night bits of uiMode and then sets the chosen one, keeping the other
            // bits.
            config.uiMode = night or (config.uiMode and Configuration.UI_MODE_NIGHT_MASK.inv())
            val themed = SyntaxHighlighter(app.createConfigurationContext(config))
            // Nine cells, so the last one starts the column list over.
            val text = SpannableStringBuilder("a,b,c,d,e,f,g,h,i")
            themed.applyTokens(text, themed.tokenize(text.toString(), Language.CSV))
            // Each cell is one character at an even offset from 0 to 16 and carries exactly one
            // foreground span.
            val colours = (0 until text.length step 2).map {
                text.getSpans(it, it + 1, SyntaxForegroundSpan::class.java).single().foregroundColor
            }
            // This includes the eighth and ninth cells, where the colour list starts over.
            assertTrue("night=$night: $colours", colours.zipWithNext().none { (a, b) -> a == b })
            colours
        }
        assertTrue("the night colours are used", byTheme[0] != byTheme[1])
    }

    /**
     * "#x" with no space after the hash is not a heading, and the fenced block is one CODE token
     * that hides the "# no" line inside it.
     */
    @Test
    fun markdown() = check(
        Language.MARKDOWN, "# Title\n**b** *i* _j_ `c` [l](u) #x\n```\n# no\n```",
        "# Title" to HEADING, "**b**" to BOLD, "*i*" to ITALIC, "_j_" to ITALIC, "`c`" to CODE,
        "[l](u)" to FUNC, "#x" to null, "```\n# no\n```" to CODE
    )

    /**
     * Keywords match whole words only, so "selected" is left alone; a doubled quote stays inside
     * the string, and the -- comment stops at the newline.
     */
    @Test
    fun sql() = check(
        Language.SQL, "SELECT selected FROM t WHERE id = 'it''s' -- c\n/* b */ count(1) NULL",
        "SELECT" to KEYWORD, "selected" to null, "FROM" to KEYWORD, "'it''s'" to STRING, "-- c" to COMMENT,
        "/* b */" to COMMENT, "count" to FUNC, "1" to NUMBER, "NULL" to CONSTANT
    )

    /**
     * The decorator is ATTR, the triple-quoted string spans a newline, the r prefix is part of its
     * string, and the parameter x gets no token.
     */
    @Test
    fun python() = check(
        Language.PYTHON, "@dec\ndef foo(x): # c\n    return \"\"\"d\no\"\"\" if True else r'x' + 42",
        "@dec" to ATTR, "def" to KEYWORD, "foo" to FUNC, "# c" to COMMENT, "\"\"\"d\no\"\"\"" to STRING,
        "True" to CONSTANT, "r'x'" to STRING, "42" to NUMBER, "x)" to null
    )

    /**
     * Keys before ": " are PROPERTY, an unquoted value gets no token, "http" in a URL value is not
     * taken as a key, and "#t" after a space is a comment.
     */
    @Test
    fun yaml() = check(
        Language.YAML, "# c\nkey: value\n- name: 'x'\nn: 12\nb: TRUE\nurl: http://a #t",
        "# c" to COMMENT, "key" to PROPERTY, "value" to null, "name" to PROPERTY, "'x'" to STRING,
        "12" to NUMBER, "TRUE" to CONSTANT, "http" to null, "#t" to COMMENT
    )

    @Test
    fun noneGivesNoTokensAndLanguageFollowsTheExtension() {
        // NONE produces no tokens at all.
        assertEquals(emptyList<SyntaxToken>(), highlighter.tokenize("<a> {x: 1} # y", Language.NONE))
        val expected = mapOf(
            "a.HTML" to Language.HTML, "a.htm" to Language.HTML, "a.css" to Language.CSS, "a.js" to Language.JS,
            "a.php" to Language.PHP, "a.json" to Language.JSON, "a.xml" to Language.XML, "a.csv" to Language.CSV,
            "a.md" to Language.MARKDOWN, "a.markdown" to Language.MARKDOWN, "a.sql" to Language.SQL,
            "b.tar.py" to Language.PYTHON, "a.yaml" to Language.YAML, "a.yml" to Language.YAML,
            "Makefile" to Language.NONE, "a.txt" to Language.NONE
        )
        // The extension is compared without case, only the last dot's part counts (b.tar.py is
        // Python), and unknown or missing extensions give NONE.
        assertEquals(expected, expected.mapValues { highlighter.detectLanguage(it.key) })
    }

    @Test
    fun applyTokensReplacesSyntaxSpansAndLeavesSearchHighlightsAlone() {
        val text = SpannableStringBuilder("# H\n`c`")
        val search = SearchHighlightSpan(0x7fff0000)
        text.setSpan(search, 0, 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        highlighter.applyTokens(text, highlighter.tokenize(text.toString(), Language.MARKDOWN))
        assertEquals(1, text.getSpans(0, 3, SyntaxStyleSpan::class.java).size)
        assertEquals(1, text.getSpans(0, 3, SyntaxForegroundSpan::class.java).size)
        assertEquals(4, text.getSpanStart(text.getSpans(4, 7, SyntaxBackgroundSpan::class.java).single()))
        // Applying new tokens removes the earlier syntax spans, so a single BOLD token leaves only
        // a style span.
        highlighter.applyTokens(text, listOf(SyntaxToken(1, 2, BOLD)))
        assertEquals(listOf(SyntaxStyleSpan::class.java), text.getSpans(0, text.length, SyntaxSpan::class.java).map { it.javaClass })
        // An empty token list removes every syntax span, leaving only the search highlight object
        // that was there before.
        highlighter.applyTokens(text, emptyList())
        assertEquals(listOf<Any>(search), text.getSpans(0, text.length, Any::class.java).toList())
    }
}
