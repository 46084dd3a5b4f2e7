/*
 * Holds the editor's word-wrap setting in a ViewModel, which outlives configuration changes such
 * as rotation.
 */
package com.ixdeza.notepad

import androidx.lifecycle.ViewModel

class EditorSessionViewModel : ViewModel() {
    var isWordWrap: Boolean = false
}
