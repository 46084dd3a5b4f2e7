/*
 * Turns backslash escapes into the characters they denote: \n, \r, \t, \0, \\ and \x followed by
 * two hex digits of either case. Other characters are copied unchanged. Decoding stops at the
 * first malformed escape, such as an unknown letter, a trailing backslash or a short \x. It then
 * returns the text built so far with invalid set, so "ab\q" yields "ab".
 */
package com.ixdeza.notepad

object ExtendedEscapeDecoder {
    data class DecodeResult(
        val value: String,
        val invalid: Boolean = false
    )

    fun decode(input: String): DecodeResult {
        val output = StringBuilder(input.length)
        var index = 0
        while (index < input.length) {
            val char = input[index]
            if (char != '\\') {
                output.append(char)
                index += 1
                continue
            }
            if (index + 1 >= input.length) {
                return DecodeResult(output.toString(), invalid = true)
            }
            val next = input[index + 1]
            when (next) {
                'n' -> {
                    output.append('\n')
                    index += 2
                }
                'r' -> {
                    output.append('\r')
                    index += 2
                }
                't' -> {
                    output.append('\t')
                    index += 2
                }
                '0' -> {
                    output.append('\u0000')
                    index += 2
                }
                '\\' -> {
                    output.append('\\')
                    index += 2
                }
                'x', 'X' -> {
                    // getOrNull keeps a \x near the end from reading past the input; a missing
                    // digit gives null, which isHex rejects.
                    val high = input.getOrNull(index + 2)
                    val low = input.getOrNull(index + 3)
                    if (isHex(high) && isHex(low)) {
                        // The first digit supplies the upper four bits, so \x4F gives 4 × 16 + 15
                        // = 79, the character 'O', and the index skips all four characters.
                        val value = (hexValue(input[index + 2]) shl 4) or hexValue(input[index + 3])
                        output.append(value.toChar())
                        index += 4
                    } else {
                        return DecodeResult(output.toString(), invalid = true)
                    }
                }
                else -> return DecodeResult(output.toString(), invalid = true)
            }
        }
        return DecodeResult(output.toString())
    }

    private fun isHex(char: Char?): Boolean {
        if (char == null) return false
        return char in '0'..'9' || char in 'a'..'f' || char in 'A'..'F'
    }

    private fun hexValue(char: Char): Int {
        return when (char) {
            in '0'..'9' -> char - '0'
            in 'a'..'f' -> (char - 'a') + 10
            in 'A'..'F' -> (char - 'A') + 10
            else -> 0
        }
    }
}
