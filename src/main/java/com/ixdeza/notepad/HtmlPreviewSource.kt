/*
 * Supplies the current editor text that the HTML preview renders on demand.
 */
package com.ixdeza.notepad

interface HtmlPreviewSource {
    fun currentText(): String
}
