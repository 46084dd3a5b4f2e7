/*
 * Wraps an optional existing text-selection action mode callback and adds the activity's custom
 * selection items to its menu. Creation and preparation show those items only while a non-empty
 * range is selected. A click on one of them copies the selected text, closes the mode, collapses
 * the selection to its start and calls the matching activity method. Other clicks go to the
 * wrapped callback, or, when there is none, to the editor's own context-menu handling.
 */
package com.ixdeza.notepad

import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import kotlin.math.max
import kotlin.math.min

internal class SelectionActionModeCallback(
        private val previous: ActionMode.Callback?,
        private val activity: MainActivity
    ) : ActionMode.Callback {
        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            // A wrapped callback that refuses creation cancels the whole mode, so the custom items
            // are never added.
            if (previous?.onCreateActionMode(mode, menu) == false) return false

            // With no wrapped callback, the activity supplies the default selection items itself.
            if (previous == null) {
                activity.addDefaultSelectionItems(menu)
            }

            val hasSelection =
                activity.editText.selectionStart != activity.editText.selectionEnd
            if (hasSelection) {
                activity.addSelectionItems(menu)
            }

            return true
        }

        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            // Starting from the wrapped callback's answer means the menu is redrawn if either side
            // altered it.
            var changed = previous?.onPrepareActionMode(mode, menu) ?: false

            val hasSelection = with(activity.editText) {
                // Negative positions mean there is no cursor, so they count as no selection.
                selectionStart >= 0 &&
                    selectionEnd >= 0 &&
                    selectionStart != selectionEnd
            }

            // SELECTION_MENU_FIND is the first of the custom selection item ids.
            if (hasSelection && menu.findItem(MainActivity.SELECTION_MENU_FIND) == null) {
                // A selection can appear after the mode was created with only a caret, so the
                // items are added here once, the first time a range exists.
                activity.addSelectionItems(menu)
                changed = true
            }

            // Items are hidden rather than removed, and changed is set only when an item's
            // visibility actually differs from what it should be.
            for (id in MainActivity.SELECTION_ACTION_IDS) {
                val item = menu.findItem(id) ?: continue
                if (item.isVisible != hasSelection) {
                    item.isVisible = hasSelection
                    changed = true
                }
            }

            return changed
        }

        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            val start = activity.editText.selectionStart
            val end = activity.editText.selectionEnd
            // Selection ends are reversed after a backward drag; for example, start 10 and end 4
            // give the range 4 to 10.
            val safeStart = min(start, end)
            val safeEnd = max(start, end)
            val hasSelection = safeStart in 0..<safeEnd

            if (item.itemId in MainActivity.SELECTION_ACTION_IDS &&
                hasSelection) {
                val selected = activity.editText.text
                    ?.subSequence(safeStart, safeEnd)
                    ?.toString()
                    ?: return false

                // The text is copied before the selection is collapsed, because setSelection
                // replaces the range with a caret.
                mode.finish()
                activity.editText.setSelection(safeStart)

                when (item.itemId) {
                    MainActivity.SELECTION_MENU_FIND -> {
                        activity.openSearchForSelection(selected)
                    }

                    MainActivity.SELECTION_MENU_WEB_SEARCH -> {
                        activity.searchSelectionOnWeb(selected)
                    }

                    MainActivity.SELECTION_MENU_SHARE -> {
                        activity.shareText(selected)
                    }

                    MainActivity.SELECTION_MENU_SAVE_SNIPPET -> {
                        activity.showSnippetEditorDialog({}, selected)
                    }
                }

                return true
            }

            // Unknown items, and custom items clicked without a selection, go to the wrapped
            // callback first.
            if (previous?.onActionItemClicked(mode, item) == true) {
                return true
            }

            return if (previous == null) {
                // With no wrapped callback, the editor performs its standard text action for the
                // item id.
                activity.editText.onTextContextMenuItem(item.itemId)
            } else {
                false
            }
        }

        override fun onDestroyActionMode(mode: ActionMode) {
            previous?.onDestroyActionMode(mode)
        }
    }
