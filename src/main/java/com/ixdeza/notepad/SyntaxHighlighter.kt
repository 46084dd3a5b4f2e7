/*
 * Turns source text into coloured token ranges and paints them onto an Editable as spans.
 * detectLanguage maps a file name to a Language, and tokenize picks that language's Rules, or the
 * CSV column walker, and returns SyntaxToken ranges in text order. applyTokens first removes the
 * previous syntax spans and then sets colour, style or background spans for each token. A Rules
 * object compiles its patterns into one alternation regex, and a rule with an inner Rules rescans
 * its own match at the same absolute offset, so PHP inside HTML or CSS declarations inside blocks
 * still give one flat token list.
 */
package com.ixdeza.notepad

import android.content.Context
import android.graphics.Typeface
import android.text.Editable
import android.text.Spanned
import androidx.core.content.ContextCompat
import com.ixdeza.notepad.SyntaxHighlighter.TokenType.*
import java.util.Locale

/** tokenize is plain regex work with no view access, so it can run off the main thread. */
class SyntaxHighlighter(context: Context) {

    // Saved tabs restore by name and fall back to the ordinal, so new languages go at the end.
    enum class Language { NONE, HTML, CSS, JS, PHP, JSON, XML, CSV, MARKDOWN, SQL, PYTHON, YAML }

    /** colorRes 0 means the token only gets a style span, no colour. */
    enum class TokenType(internal val colorRes: Int) {
        ATTR(R.color.syntax_attr), COMMENT(R.color.syntax_comment), CONSTANT(R.color.syntax_constant),
        FUNC(R.color.syntax_func), KEYWORD(R.color.syntax_keyword), NUMBER(R.color.syntax_number),
        OPERATOR(R.color.syntax_operator), PROPERTY(R.color.syntax_property),
        PUNCTUATION(R.color.syntax_punctuation), SELECTOR(R.color.syntax_selector),
        STRING(R.color.syntax_string), TAG(R.color.syntax_tag), VALUE(R.color.syntax_value),
        VARIABLE(R.color.syntax_variable),
        // Markdown: HEADING is bold keyword colour, CODE string colour on a tint.
        HEADING(R.color.syntax_keyword), BOLD(0), ITALIC(0), CODE(R.color.syntax_string)
    }

    /** The characters [start, end) of the tokenized text. */
    data class SyntaxToken(val start: Int, val end: Int, val type: TokenType)

    /**
     * Resolved once here and read by ordinal in applyTokens; types with colorRes 0 get a
     * placeholder 0 that is never painted, because applyTokens makes no foreground span for them.
     */
    private val colors = TokenType.values().map { if (it.colorRes != 0) ContextCompat.getColor(context, it.colorRes) else 0 }

    /**
     * Only the text after the last dot counts, lowercased, so "Index.HTM" gives HTML and
     * "a.tar.gz" gives NONE; a name with no dot also falls to NONE.
     */
    fun detectLanguage(fileName: String): Language =
        when (fileName.substringAfterLast('.', "").lowercase(Locale.ROOT)) {
            "html", "htm" -> Language.HTML
            "css" -> Language.CSS
            "js" -> Language.JS
            "php" -> Language.PHP
            "json" -> Language.JSON
            "xml" -> Language.XML
            "csv" -> Language.CSV
            "md", "markdown" -> Language.MARKDOWN
            "sql" -> Language.SQL
            "py" -> Language.PYTHON
            "yaml", "yml" -> Language.YAML
            else -> Language.NONE
        }

    /**
     * NONE yields no tokens and CSV takes its own path; every other language scans the whole text
     * from offset 0, so token positions are document positions.
     */
    fun tokenize(text: String, language: Language): List<SyntaxToken> {
        val rules = when (language) {
            Language.NONE -> return emptyList()
            Language.CSV -> return csvTokens(text)
            Language.HTML -> HTML
            Language.CSS -> CSS
            Language.JS -> JS
            Language.PHP -> PHP
            Language.JSON -> JSON
            Language.XML -> XML
            Language.MARKDOWN -> MARKDOWN
            Language.SQL -> SQL
            Language.PYTHON -> PYTHON
            Language.YAML -> YAML
        }
        val out = ArrayList<SyntaxToken>()
        rules.scan(text, 0, out)
        return out
    }

    /**
     * Clearing first keeps repeated passes from stacking spans. Each token gets at most two spans:
     * a colour unless colorRes is 0, plus bold, italic or a background by type.
     * EXCLUSIVE_EXCLUSIVE keeps text typed at a token's edges from taking its spans until the next
     * pass.
     */
    fun applyTokens(editable: Editable, tokens: List<SyntaxToken>) {
        clearSyntaxSpans(editable)
        for (t in tokens) {
            val color = colors[t.type.ordinal]
            val foreground = if (t.type.colorRes != 0) SyntaxForegroundSpan(color) else null
            val extra = when (t.type) {
                HEADING, BOLD -> SyntaxStyleSpan(Typeface.BOLD)
                ITALIC -> SyntaxStyleSpan(Typeface.ITALIC)
                // Keeps the string colour's RGB and replaces its alpha byte with 0x26, so code
                // gets a faint tint of its own text colour.
                CODE -> SyntaxBackgroundSpan((color and 0x00FFFFFF) or 0x26000000)
                else -> null
            }
            for (span in listOfNotNull(foreground, extra)) editable.setSpan(span, t.start, t.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }

    /** Removes every SyntaxSpan; search spans are a different class and stay. */
    fun clearSyntaxSpans(editable: Editable) {
        // getSpans returns an array, so removing spans inside the loop does not disturb the
        // iteration.
        for (span in editable.getSpans(0, editable.length, SyntaxSpan::class.java)) editable.removeSpan(span)
    }

    // Cells are coloured by column; a newline outside quotes starts again at the first column.
    private fun csvTokens(text: String): List<SyntaxToken> {
        val out = ArrayList<SyntaxToken>()
        var column = 0
        // A separator gives no token and only moves the column, so an empty cell still shifts the
        // colours after it. Example: "a,b\nc" colours a as VALUE, b as NUMBER, and c as VALUE
        // again. Newlines inside a quoted cell are part of that cell's match and do not reset the
        // column; past eight columns the colours repeat.
        for (m in CSV_CELL.findAll(text)) {
            when (m.value) {
                "\n" -> column = 0
                "," -> column++
                else -> out += SyntaxToken(m.range.first, m.range.last + 1, CSV_COLUMNS[column % CSV_COLUMNS.size])
            }
        }
        return out
    }

    /** type null consumes the match without a token; inner tokenizes the match with its own rules. */
    private class Rule(val type: TokenType?, val pattern: String, val inner: Rules? = null)

    /** One alternation in one pass: at each position the first matching rule wins. Patterns use only (?: groups. */
    private class Rules(val rules: List<Rule>) {
        constructor(vararg rules: Rule) : this(rules.toList())

        /**
         * Each pattern becomes exactly one capturing group, so group i + 1 belongs to rules[i]; a
         * capturing group inside a pattern would shift that numbering. MULTILINE lets ^ and $
         * match at line boundaries, which the Markdown and YAML rules use.
         */
        private val regex = Regex(rules.joinToString("|") { "(${it.pattern})" }, RegexOption.MULTILINE)

        /**
         * findAll resumes after each match, so text no rule matches is skipped, and at any
         * position an earlier rule hides later ones. offset is where text begins in the document.
         */
        fun scan(text: String, offset: Int, out: MutableList<SyntaxToken>) {
            for (m in regex.findAll(text)) {
                // Only one top-level alternative takes part in a match, so the first non-null
                // group identifies the rule. Example: with rules COMMENT then STRING, a match of
                // "x" in quotes leaves group 1 null and sets group 2, giving rules[1].
                val rule = rules[(1..rules.size).first { m.groups[it] != null } - 1]
                val start = offset + m.range.first
                // The inner scan sees only the matched substring, so its lookbehinds cannot see
                // text before the match; type is ignored when inner is set.
                if (rule.inner != null) rule.inner.scan(m.value, start, out)
                else if (rule.type != null) out += SyntaxToken(start, start + m.value.length, rule.type)
            }
        }
    }

    private companion object {
        // A string closes at a quote after an even run of backslashes, else runs to the line end.
        // Atomic, so a failed lookahead after it does not retry longer strings.
        const val DQ = """(?>"(?:[^\n]*?[^\\\n])??(?:\\\\)*"|"[^\n]*)"""
        const val SQ = """(?>'(?:[^\n]*?[^\\\n])??(?:\\\\)*'|'[^\n]*)"""
        /**
         * Unlike DQ and SQ, a backtick string may span lines and, if unclosed, runs to the end of
         * the whole text.
         */
        const val BQ = """(?>`(?:[\s\S]*?[^\\])??(?:\\\\)*`|`[\s\S]*)"""
        const val BLOCK_COMMENT = """/\*[\s\S]*?(?:\*/|\z)"""
        /**
         * The word boundaries keep digits glued to letters from matching; "1.5e3" is one token and
         * hex needs the 0x prefix.
         */
        const val NUM = """\b(?:0[xX][\da-fA-F]+|\d+(?:\.\d+)?(?:[eE][+-]?\d+)?)\b"""
        const val IDENT = """[A-Za-z_$][\w$]*"""

        /**
         * Splitting on whitespace lets the keyword lists below span several lines. Example:
         * words("a b") gives (?:\b(?:a|b)\b). ignoreCase uses an inline (?i: group, so only this
         * rule ignores case inside the shared regex.
         */
        fun words(list: String, ignoreCase: Boolean = false) =
            (if (ignoreCase) "(?i:" else "(?:") + """\b(?:${list.trim().split(Regex("\\s+")).joinToString("|")})\b)"""

        /**
         * A quoted cell may hold doubled quotes and newlines and may be unclosed; otherwise a cell
         * is a run up to a comma, newline or quote.
         */
        val CSV_CELL = Regex("""(?:"[^"]*(?:""[^"]*)*"?)|[^,\n"]+|[,\n]""")
        val CSV_COLUMNS = listOf(VALUE, NUMBER, FUNC, KEYWORD, TAG, PROPERTY, STRING, CONSTANT)

        // Inside one tag: quoted values, the tag name, unquoted values, attribute names.
        val MARKUP_TAG = Rules(
            Rule(VALUE, """(?:"[^"]*"?)|'[^']*'?"""),
            Rule(TAG, """</?[\w:.-]+|/?>"""),
            Rule(VALUE, """(?<==)[^\s>"']+"""),
            Rule(ATTR, """[^\s=/>"']+"""),
            Rule(PUNCTUATION, "=")
        )
        /**
         * COMMENT comes before the <! rule, so <!-- is never read as a doctype. The tag rule uses
         * possessive quantifiers, keeps quoted values, including any > in them, inside the tag,
         * and stops before a stray <; the tag itself gets no token, only the parts MARKUP_TAG
         * finds.
         */
        val HTML_RULES = listOf(
            Rule(COMMENT, """<!--[\s\S]*?(?:-->|\z)"""),
            Rule(KEYWORD, """<![^>]*>?"""),
            Rule(null, """</?[\w:.-]+(?:[^<>"']++|"[^"]*+"|'[^']*+')*+>?""", MARKUP_TAG),
            Rule(CONSTANT, """&#?\w+;""")
        )
        val HTML = Rules(HTML_RULES)
        /**
         * Processing instructions and CDATA are tried before the HTML rules, so their contents are
         * never read as tags.
         */
        val XML = Rules(listOf(
            Rule(KEYWORD, """<\?[\s\S]*?(?:\?>|\z)"""),
            Rule(STRING, """<!\[CDATA\[[\s\S]*?(?:\]\]>|\z)""")
        ) + HTML_RULES)

        // Only innermost blocks match, so rules nested in @media still read as declarations.
        val CSS_BLOCK = Rules(
            Rule(COMMENT, BLOCK_COMMENT),
            Rule(STRING, "$DQ|$SQ"),
            Rule(PROPERTY, """(?<=[{;\s])[\w-]+(?=\s*:)"""),
            Rule(KEYWORD, "!important"),
            Rule(NUMBER, """#[\da-fA-F]{3,8}\b|(?<![\w.-])-?\d*\.?\d+(?:%|[a-zA-Z]+)?"""),
            Rule(VALUE, """[\w-]+"""),
            Rule(PUNCTUATION, """[{}:;,()]""")
        )
        val CSS = Rules(
            Rule(COMMENT, BLOCK_COMMENT),
            Rule(STRING, "$DQ|$SQ"),
            Rule(KEYWORD, """@[\w-]+[^{;]*"""),
            Rule(null, """\{[^{}]*(?:\}|\z)""", CSS_BLOCK),
            Rule(SELECTOR, """[^\s{};,/"'][^{};,/"']*""")
        )

        /**
         * Order decides ties: "if (" stays KEYWORD because it is tried before FUNC, while "iffy("
         * fails the word boundary and becomes FUNC. The untyped IDENT rule swallows other names
         * whole, so "$1" is not split into "$" and a NUMBER.
         */
        val JS = Rules(
            Rule(COMMENT, """//[^\n]*|$BLOCK_COMMENT"""),
            Rule(STRING, "$DQ|$SQ|$BQ"),
            Rule(KEYWORD, words("""async await break case catch class const continue debugger default delete do
                else export extends finally for function if import in instanceof let new of return static super
                switch this throw try typeof var void while with yield""")),
            Rule(CONSTANT, words("true false null undefined NaN Infinity")),
            Rule(NUMBER, NUM),
            Rule(FUNC, """$IDENT(?=\s*\()"""),
            Rule(null, IDENT),
            Rule(OPERATOR, """[-+*/%=&|^!<>?:~]+"""),
            Rule(PUNCTUATION, """[{}()\[\];,.]""")
        )

        /**
         * Scans one <?php … ?> block; line comments stop before ?> so the closing tag is still a
         * TAG. Keywords and constants ignore case, and \$\w+ comes before them, so "$echo" is a
         * VARIABLE.
         */
        val PHP_CODE = Rules(
            Rule(TAG, """<\?(?:php|=)?|\?>"""),
            Rule(COMMENT, """(?://|#)[^\n]*?(?=\?>|\n|\z)|$BLOCK_COMMENT"""),
            Rule(STRING, "$DQ|$SQ"),
            Rule(VARIABLE, """\$\w+"""),
            Rule(KEYWORD, words("""abstract as break case catch class const continue default do echo else elseif extends
                fn for foreach function if include interface match namespace new private protected public
                require return static switch throw try use while""", true)),
            Rule(CONSTANT, words("true false null", true)),
            Rule(NUMBER, NUM),
            Rule(FUNC, """\w+(?=\s*\()"""),
            Rule(null, """\w+""")
        )
        // Outside <?php … ?> a PHP file is HTML.
        val PHP = Rules(listOf(Rule(null, """<\?(?:php|=)?[\s\S]*?(?:\?>|\z)""", PHP_CODE)) + HTML_RULES)

        /**
         * A string followed by optional spaces and ':' is a PROPERTY; the same string elsewhere
         * falls to STRING. The number rule takes a leading minus and has no hex form.
         */
        val JSON = Rules(
            Rule(PROPERTY, """$DQ(?=\s*:)"""),
            Rule(STRING, DQ),
            Rule(CONSTANT, words("true false null")),
            Rule(NUMBER, """-?\b\d+(?:\.\d+)?(?:[eE][+-]?\d+)?\b"""),
            Rule(PUNCTUATION, """[{}\[\]:,]""")
        )

        /**
         * Comments need start of line or whitespace before '#', so "a#b" is not one. Key
         * lookbehinds reach the line start because the whole text is scanned with MULTILINE; the
         * bounds {0,40} and {1,8} keep them finite, as Java regex needs, so deeper indentation
         * gets no key colour. Example: in "  - name: x", "name" is PROPERTY.
         */
        val YAML = Rules(
            Rule(COMMENT, """(?<!\S)#[^\n]*"""),
            // A key is the first thing on its line (after indentation or a "- "), followed by ':'.
            Rule(PROPERTY, """(?<=^[ \t]{0,40}(?:-[ \t]{1,8})?)(?:$DQ|$SQ|[^\s#'"\[\]{},-][^:\n]*?)(?=[ \t]*:(?:\s|\z))"""),
            Rule(STRING, "$DQ|$SQ"),
            Rule(CONSTANT, words("true false null", true) + "|~"),
            Rule(NUMBER, """-?\b\d+(?:\.\d+)?\b"""),
            Rule(null, """\w+""")
        )

        /**
         * Triple quotes are tried before DQ and SQ, so three quotes are not read as an empty
         * string plus an open one, and string prefixes such as rb or F are taken in any case.
         * FUNC's lookbehind colours the name after def or class once KEYWORD has taken the keyword
         * itself.
         */
        val PYTHON = Rules(
            Rule(COMMENT, "#[^\n]*"),
            Rule(STRING, """(?i:\b[rbuf]{1,2})?(?:"{3}[\s\S]*?(?:"{3}|\z)|'{3}[\s\S]*?(?:'{3}|\z)|$DQ|$SQ)"""),
            Rule(ATTR, """@[\w.]+"""),
            Rule(FUNC, """(?<=\b(?:def|class)\s{1,8})\w+"""),
            Rule(KEYWORD, words("""and as assert async await break class continue def del elif else except finally
                for from global if import in is lambda nonlocal not or pass raise return try while with yield""")),
            Rule(CONSTANT, words("True False None")),
            Rule(NUMBER, NUM),
            Rule(null, """\w+""")
        )

        /**
         * Single-quoted strings use the doubled '' escape and end at a line end. KEYWORD comes
         * before FUNC, so "in (" stays a keyword while "count(" is FUNC.
         */
        val SQL = Rules(
            Rule(COMMENT, """--[^\n]*|$BLOCK_COMMENT"""),
            Rule(STRING, """'[^'\n]*(?:''[^'\n]*)*'?|"[^"\n]*"?"""),
            Rule(KEYWORD, words("""alter and as asc by case create delete desc distinct drop else end exists from group
                having in inner insert into is join left like limit not on or order select set table then
                union update values when where""", true)),
            Rule(CONSTANT, words("null true false", true)),
            Rule(NUMBER, NUM),
            Rule(FUNC, """\w+(?=\s*\()"""),
            Rule(null, """\w+""")
        )

        /**
         * Fences must start a line and, if unclosed, run to the end of the text. A heading needs a
         * space, tab or line end after the hashes, so "#tag" is plain. "**a**" is BOLD, since
         * ITALIC cannot start on "**". FUNC colours links and images.
         */
        val MARKDOWN = Rules(
            Rule(CODE, """^```[\s\S]*?(?:^```[^\n]*|\z)"""),
            Rule(HEADING, """^#{1,6}(?=[ \t]|$)[^\n]*"""),
            Rule(CODE, """`[^`\n]+`"""),
            Rule(FUNC, """!?\[[^\]\n]*\]\([^)\n]*\)"""),
            Rule(BOLD, """\*\*[^*\n]+\*\*|__[^_\n]+__"""),
            Rule(ITALIC, """\*[^*\s][^*\n]*\*|\b_[^_\n]+_\b""")
        )
    }
}
