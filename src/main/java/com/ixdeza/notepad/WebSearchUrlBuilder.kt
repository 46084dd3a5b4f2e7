/*
 * Builds a search URL by putting the trimmed query, percent-encoded from its UTF-8 bytes, in place
 * of the first %s in the template. A blank query yields null, and a template without %s comes back
 * unchanged.
 */
package com.ixdeza.notepad

fun buildWebSearchUrl(template: String, query: String): String? {
    val trimmed = query.trim()
    if (trimmed.isEmpty()) return null
    return template.replaceFirst("%s", encodeWebSearchQuery(trimmed))
}

private fun encodeWebSearchQuery(query: String): String {
    val encoded = StringBuilder()
    query.toByteArray(Charsets.UTF_8).forEach { byte ->
        val value = byte.toInt() and 0xff
        val safe =
            value in 'A'.code..'Z'.code ||
                value in 'a'.code..'z'.code ||
                value in '0'.code..'9'.code ||
                value == '-'.code ||
                value == '.'.code ||
                value == '_'.code ||
                value == '~'.code
        // Letters, digits and - . _ ~ pass through, and every other byte becomes %XX in upper-case
        // hex, so "a b" becomes "a%20b".
        if (safe) {
            encoded.append(value.toChar())
        } else {
            encoded.append('%')
            encoded.append("0123456789ABCDEF"[value shr 4])
            encoded.append("0123456789ABCDEF"[value and 0x0f])
        }
    }
    return encoded.toString()
}
