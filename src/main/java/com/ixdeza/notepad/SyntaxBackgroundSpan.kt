/*
 * Background color span that also carries the SyntaxSpan marker type.
 */
package com.ixdeza.notepad

import android.text.style.BackgroundColorSpan

class SyntaxBackgroundSpan(color: Int) : BackgroundColorSpan(color), SyntaxSpan
