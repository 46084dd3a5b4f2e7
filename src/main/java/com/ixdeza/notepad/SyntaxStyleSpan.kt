/*
 * Typeface style span, such as bold or italic, that also carries the SyntaxSpan marker.
 */
package com.ixdeza.notepad

import android.text.style.StyleSpan

class SyntaxStyleSpan(style: Int) : StyleSpan(style), SyntaxSpan
