/*
 * Keeps a bounded undo history of text edits, each stored as a position plus the removed and
 * inserted strings, and replays those entries onto an Editable. Edits arrive through record or
 * recordWithAmendments. The private record either merges an edit into the newest entry, so fast
 * typing or repeated deletes undo as one step, or pushes a new entry. undo moves an entry to the
 * redo stack and redo moves it back, while any newly recorded edit empties the redo stack.
 */
package com.ixdeza.notepad

import android.text.Editable

class UndoRedoManager {
    /**
     * One reversible edit: undo puts removed back over inserted at position, and redo does the
     * reverse. group marks an entry built from amendments, which later edits never merge into;
     * when set, the cursor fields override where undo or redo leaves the caret.
     */
    private data class UndoEntry(
        val position: Int,
        val removed: String,
        val inserted: String,
        val group: Boolean = false,
        val cursorBefore: Int? = null,
        val cursorAfter: Int? = null,
    )

    /**
     * A follow-up change that recordWithAmendments tries to fold into the edit it is given.
     */
    data class Amendment(val position: Int, val removed: String, val inserted: String)

    private val undoStack = mutableListOf<UndoEntry>()
    private val redoStack = mutableListOf<UndoEntry>()
    /**
     * Time of the latest recorded edit in milliseconds; merging needs the next edit to arrive
     * within 500 ms of it.
     */
    private var lastEditTime = 0L
    /**
     * Holds the text captured by beforeChange for callers to read; record never reads this field.
     */
    var pendingRemoved = ""
        private set

    /**
     * True while undo, redo or withoutRecording change the text, so a change listener can skip
     * recording them; record itself does not check it.
     */
    var isUndoRedoing = false
        private set

    fun withoutRecording(action: () -> Unit) {
        // The finally block resets the flag even if action throws.
        isUndoRedoing = true
        try {
            action()
        } finally {
            isUndoRedoing = false
        }
    }

    fun beforeChange(s: CharSequence?, start: Int, count: Int) {
        // Copies s from start to start + count before it is replaced; a count of 0 or a null s
        // gives an empty string, and the range must lie inside s.
        pendingRemoved = if (count > 0 && s != null) {
            s.subSequence(start, start + count).toString()
        } else {
            ""
        }
    }

    fun record(position: Int, removed: String, inserted: String) {
        record(position, removed, inserted, group = false)
    }

    fun recordWithAmendments(
        position: Int,
        removed: String,
        inserted: String,
        amendments: List<Amendment>,
        cursorAfter: Int? = null,
        cursorBefore: Int? = null,
    ) {
        // Folds each amendment into one pending edit while it only extends it. For example,
        // position 10 inserting "hi", then Amendment(12, "", "!"), gives "hi!", and a following
        // Amendment(12, "!", "") trims it back to "hi".
        var pendingPosition = position
        var pendingRemoved = removed
        var pendingInserted = inserted

        amendments.forEach { amendment ->
            when {
                amendment.removed.isEmpty() &&
                    amendment.position == pendingPosition + pendingInserted.length -> {
                    pendingInserted += amendment.inserted
                }

                amendment.inserted.isEmpty() &&
                    amendment.removed.length == 1 &&
                    pendingInserted.isNotEmpty() &&
                    amendment.position == pendingPosition + pendingInserted.length - 1 &&
                    amendment.removed[0] == pendingInserted.last() -> {
                    pendingInserted = pendingInserted.dropLast(1)
                }

                amendment.inserted.isEmpty() &&
                    pendingInserted.isEmpty() &&
                    amendment.position == pendingPosition -> {
                    pendingRemoved += amendment.removed
                }

                else -> {
                    // An amendment that does not fit flushes the pending edit as its own ungrouped
                    // entry, which may still merge backwards, and starts a new pending edit from
                    // it.
                    record(pendingPosition, pendingRemoved, pendingInserted)
                    pendingPosition = amendment.position
                    pendingRemoved = amendment.removed
                    pendingInserted = amendment.inserted
                }
            }
        }

        if (pendingRemoved.isNotEmpty() || pendingInserted.isNotEmpty()) {
            // Only the last pending edit gets the cursors, and it is grouped when there were
            // amendments. Merging is judged on the caller's original inserted text, not on the
            // folded result.
            record(
                pendingPosition,
                pendingRemoved,
                pendingInserted,
                group = amendments.isNotEmpty(),
                mergeInserted = inserted,
                cursorBefore = cursorBefore,
                cursorAfter = cursorAfter,
            )
        }
    }

    // mergeInserted is the text that decides whether typing may be merged into the last entry;
    // the stored entry always uses inserted.
    private fun record(
        position: Int,
        removed: String,
        inserted: String,
        group: Boolean = false,
        mergeInserted: String = inserted,
        cursorBefore: Int? = null,
        cursorAfter: Int? = null,
    ) {
        // An edit that changes nothing leaves the stacks and the timer untouched.
        if (removed.isEmpty() && inserted.isEmpty()) return
        val now = System.currentTimeMillis()
        if (undoStack.isNotEmpty() && now - lastEditTime < 500) {
            val last = undoStack.last()
            // Typing merge: one non-whitespace char right after the end of an ungrouped insertion
            // that does not end in whitespace. For example, (0, "", "ab") followed by "c" at 2
            // becomes (0, "", "abc"), while a space starts a new entry.
            if (
                !last.group &&
                removed.isEmpty() &&
                mergeInserted.length == 1 &&
                last.removed.isEmpty() &&
                last.inserted.isNotEmpty() &&
                position == last.position + last.inserted.length &&
                last.inserted.last() !in " \n\t" &&
                mergeInserted[0] !in " \n\t"
            ) {
                // Keeps the older cursorBefore, so undo returns the caret to where the run began,
                // and takes the new edit's group flag and cursorAfter.
                undoStack[undoStack.lastIndex] = UndoEntry(
                    last.position,
                    "",
                    last.inserted + inserted,
                    group = group,
                    cursorBefore = last.cursorBefore,
                    cursorAfter = cursorAfter,
                )
                redoStack.clear()
                lastEditTime = now
                return
            }
            // A multi-char insertion within 100 ms after a one-char insertion joins it, so (5, "",
            // "t") followed by "he" at 6 becomes (5, "", "the").
            if (
                !last.group &&
                removed.isEmpty() &&
                mergeInserted.length > 1 &&
                last.removed.isEmpty() &&
                last.inserted.length == 1 &&
                position == last.position + last.inserted.length &&
                now - lastEditTime < 100
            ) {
                undoStack[undoStack.lastIndex] = UndoEntry(
                    last.position,
                    "",
                    last.inserted + inserted,
                    group = group,
                    cursorBefore = last.cursorBefore,
                    cursorAfter = cursorAfter,
                )
                redoStack.clear()
                lastEditTime = now
                return
            }
            if (
                !last.group &&
                inserted.isEmpty() &&
                removed.length == 1 &&
                last.inserted.isEmpty() &&
                last.removed.isNotEmpty()
            ) {
                // Backspace pattern: (5, "c", "") followed by (4, "b", "") becomes (4, "bc", ""),
                // prepended so the restored text stays in order.
                if (position == last.position - 1) {
                    // Cursors are dropped, so undo falls back to position + removed.length.
                    undoStack[undoStack.lastIndex] = UndoEntry(
                        position,
                        removed + last.removed,
                        "",
                        group = group,
                        cursorBefore = null,
                        cursorAfter = null,
                    )
                    redoStack.clear()
                    lastEditTime = now
                    return
                }
                // Forward-delete pattern: the new char followed the old ones in the text, so it is
                // appended.
                if (position == last.position) {
                    undoStack[undoStack.lastIndex] = UndoEntry(
                        position,
                        last.removed + removed,
                        "",
                        group = group,
                        cursorBefore = null,
                        cursorAfter = null,
                    )
                    redoStack.clear()
                    lastEditTime = now
                    return
                }
            }
        }
        undoStack.add(
            UndoEntry(position, removed, inserted, group = group, cursorBefore = cursorBefore, cursorAfter = cursorAfter)
        )
        // Dropping the oldest entry caps the history at 100.
        if (undoStack.size > 100) undoStack.removeAt(0)
        redoStack.clear()
        lastEditTime = now
    }

    /**
     * Caret chosen by the latest successful undo or redo; -1 before any.
     */
    var lastResultCursor: Int = -1
        private set

    fun undo(editable: Editable): Boolean {
        if (undoStack.isEmpty()) return false
        val entry = undoStack.removeAt(undoStack.lastIndex)
        isUndoRedoing = true
        try {
            // Setting the flag around the replace keeps listeners that check it from recording the
            // change again. The range is only valid while the text is still in the state this
            // entry produced.
            editable.replace(entry.position, entry.position + entry.inserted.length, entry.removed)
        } finally {
            isUndoRedoing = false
        }
        // Uses cursorBefore if it still fits the text, otherwise the end of the restored text, and
        // then clamps to the text length.
        lastResultCursor = (entry.cursorBefore
            ?.takeIf { it <= editable.length }
            ?: (entry.position + entry.removed.length))
            .coerceIn(0, editable.length)
        redoStack.add(entry)
        return true
    }

    fun redo(editable: Editable): Boolean {
        if (redoStack.isEmpty()) return false
        val entry = redoStack.removeAt(redoStack.lastIndex)
        isUndoRedoing = true
        try {
            editable.replace(entry.position, entry.position + entry.removed.length, entry.inserted)
        } finally {
            isUndoRedoing = false
        }
        // Without cursorAfter, the caret goes to the end of the reinserted text.
        lastResultCursor = (entry.cursorAfter ?: (entry.position + entry.inserted.length))
            .coerceIn(0, editable.length)
        undoStack.add(entry)
        return true
    }

    fun clear() {
        undoStack.clear()
        redoStack.clear()
        lastEditTime = 0L
    }

    fun canUndo() = undoStack.isNotEmpty()
    fun canRedo() = redoStack.isNotEmpty()
}
