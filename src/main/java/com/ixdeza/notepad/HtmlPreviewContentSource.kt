/*
 * Keeps at most one HtmlPreviewSource through a weak reference, so the preview can read live text
 * without keeping the provider alive.
 */
package com.ixdeza.notepad

import java.lang.ref.WeakReference

object HtmlPreviewContentSource {
    private var source: WeakReference<HtmlPreviewSource> = WeakReference(null)

    fun attach(provider: HtmlPreviewSource) {
        source = WeakReference(provider)
    }

    fun detach(provider: HtmlPreviewSource? = null) {
        // With no argument the reference is always cleared; with one, only if that provider is
        // still attached, so a late detach cannot drop a newer provider.
        if (provider == null || source.get() === provider) {
            source.clear()
        }
    }

    fun currentText(): String? = source.get()?.currentText()
}
