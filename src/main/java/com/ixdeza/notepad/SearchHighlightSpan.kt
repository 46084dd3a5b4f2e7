/*
 * A background color span with its own type, so highlight spans can be told apart by class from
 * other BackgroundColorSpan instances.
 */
package com.ixdeza.notepad

import android.text.style.BackgroundColorSpan

class SearchHighlightSpan(color: Int) : BackgroundColorSpan(color)
