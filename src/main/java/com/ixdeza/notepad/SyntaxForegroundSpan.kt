/*
 * Foreground text color span that also carries the SyntaxSpan marker type.
 */
package com.ixdeza.notepad

import android.text.style.ForegroundColorSpan

class SyntaxForegroundSpan(color: Int) : ForegroundColorSpan(color), SyntaxSpan
