package com.ixdeza.notepad

import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.OneShotPreDrawListener
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.io.FilterInputStream
import java.io.InputStream

class MainActivity : AppCompatActivity(), HtmlPreviewSource {
    private lateinit var editText: CodeEditText
    private lateinit var lineNumbers: TextView
    private lateinit var statusPosition: TextView
    private lateinit var statusCount: TextView
    private lateinit var statusLanguage: TextView
    private lateinit var recentFilesRepository: RecentFilesRepository

    private var cachedLineCount: Int = 0
    private var statusRefreshPending: Boolean = false
    
    /**
     * -1 and Int.MIN_VALUE match no real line count or hash, so the first update always draws the
     * gutter.
     */
    private var displayedLineCount: Int = -1
    private var displayedBookmarksHash: Int = Int.MIN_VALUE
    /**
     * Bumped on every gutter request. A queued pre-draw runnable whose generation no longer
     * matches is stale and does nothing.
     */
    private var gutterUpdateGeneration: Int = 0

    private fun updateLineNumbers() {
        // With word wrap, gutter rows depend on the laid-out visual lines, so the work waits for
        // the next pre-draw pass.
        if (isWordWrap) {
            scheduleLineNumbersUpdate()
            return
        }

        // Bumping here also voids any pending word-wrap runnable, so it cannot overwrite this
        // result.
        gutterUpdateGeneration++
        val lineCount = if (cachedLineCount > 0) cachedLineCount else currentTextLineCount()
        val bookmarksHash = bookmarks.hashCode()
        // Skipped only when the gutter already shows this line count and bookmark hash. An empty
        // gutter is always redrawn.
        if (lineCount == displayedLineCount && bookmarksHash == displayedBookmarksHash &&
            lineNumbers.text.isNotEmpty()
        ) {
            return
        }

        applyLineNumberRows(LineNumberGutter.buildLogicalRows(lineCount, bookmarks))
        displayedLineCount = lineCount
        displayedBookmarksHash = bookmarksHash
    }

    /**
     * A nested class that takes the activity as an explicit host, checked for destruction before
     * and after the row build.
     */
    private class LineNumbersPreDrawRunnable(
        private val editText: EditText,
        private val host: MainActivity,
        private val generation: Int,
    ) : Runnable {
        override fun run() {
            if (host.isDestroyed) return

            if (generation != host.gutterUpdateGeneration) {
                return
            }

            // The layout is null before the first measure, and the gutter then stays as it was.
            val textLayout = editText.layout ?: return
            val layout = textLayout
            val lineCount = layout.lineCount
            val rows = LineNumberGutter.buildWordWrapRows(lineCount, host.bookmarks) { line ->
                layout.getLineForOffset(layout.getLineStart(line.coerceAtLeast(0)))
            }
            if (host.isDestroyed) return

            host.applyLineNumberRows(rows)
            host.displayedLineCount = lineCount
            host.displayedBookmarksHash = host.bookmarks.hashCode()
        }
    }

    private fun scheduleLineNumbersUpdate() {
        if (!isWordWrap) return

        gutterUpdateGeneration++
        val generation = gutterUpdateGeneration
        // The listener removes itself after one pre-draw. invalidate() makes sure a draw pass
        // comes to fire it.
        OneShotPreDrawListener.add(editText, LineNumbersPreDrawRunnable(editText, this, generation))
        editText.invalidate()
    }

    internal fun applyLineNumberRows(rows: List<String>) {
        val text = rows.joinToString("\n")
        // Text is only reassigned when it differs, which avoids a needless relayout of the gutter.
        if (lineNumbers.text.toString() != text) {
            lineNumbers.text = text
        }
    }

    private fun countLineBreaks(source: CharSequence, start: Int, end: Int): Int {
        var count = 0
        var i = start
        // The end is clamped to the text length. The start is not checked.
        val limit = end.coerceAtMost(source.length)
        while (i < limit) {
            if (source[i] == '\n') count++
            i++
        }
        return count
    }

    private fun updateCachedLineCount(source: CharSequence, removedLines: Int, addedLines: Int) {
        // A value below 1 means not initialised, so a full count is done. For example, "a\nb" has
        // one break and gives 2.
        if (cachedLineCount < 1) {
            cachedLineCount = if (source.isEmpty()) 1 else countLineBreaks(source, 0, source.length) + 1
        } else {
            // Incremental path: 10 lines with 3 removed and 1 added gives 8. The result never goes
            // below 1.
            cachedLineCount = (cachedLineCount - removedLines + addedLines).coerceAtLeast(1)
        }
    }

    private fun currentTextLineCount(): Int {
        // Null or empty text counts as one line.
        val text = editText.text ?: return 1
        if (text.isEmpty()) return 1
        return countLineBreaks(text, 0, text.length) + 1
    }

    /** Debounces status bar refreshes so rapid edits trigger at most one update per delay. */
    private fun scheduleStatusBarUpdate() {
        // The first call in a burst arms a single refresh after 120 ms. Later calls are dropped
        // until it runs.
        if (statusRefreshPending) return
        statusRefreshPending = true
        editText.postDelayed({
            statusRefreshPending = false
            updateStatusBar()
        }, 120)
    }

    private fun updateStatusBar() {
        val text = editText.text ?: return
        val selectionStart = editText.selectionStart
        // selectionStart can be -1, which falls back to 1:1. For "ab\ncd" with the cursor at 4,
        // the line is 2 and the column is 4 - 2 = 2.
        val (line, col) = if (selectionStart in 0..text.length) {
            var lineNum = 1
            var lastNewline = -1
            for (i in 0 until selectionStart) {
                if (text[i] == '\n') {
                    lineNum++
                    lastNewline = i
                }
            }
            lineNum to selectionStart - lastNewline
        } else {
            1 to 1
        }

        statusPosition.text = getString(R.string.status_line_col, line, col)
        statusCount.text = getString(R.string.status_chars, text.length)

        val langName = when (currentLanguage) {
            SyntaxHighlighter.Language.NONE -> "—"
            SyntaxHighlighter.Language.HTML -> "HTML"
            SyntaxHighlighter.Language.CSS -> "CSS"
            SyntaxHighlighter.Language.JS -> "JS"
            SyntaxHighlighter.Language.PHP -> "PHP"
            SyntaxHighlighter.Language.JSON -> "JSON"
            SyntaxHighlighter.Language.XML -> "XML"
            SyntaxHighlighter.Language.CSV -> getString(R.string.syntax_csv)
            SyntaxHighlighter.Language.MARKDOWN -> getString(R.string.syntax_markdown)
            SyntaxHighlighter.Language.SQL -> getString(R.string.syntax_sql)
            SyntaxHighlighter.Language.PYTHON -> getString(R.string.syntax_python)
            SyntaxHighlighter.Language.YAML -> getString(R.string.syntax_yaml)
        }
        statusLanguage.text = langName
        val extKey = when (currentLanguage) {
            SyntaxHighlighter.Language.NONE -> null
            SyntaxHighlighter.Language.HTML -> "html"
            SyntaxHighlighter.Language.CSS -> "css"
            SyntaxHighlighter.Language.JS -> "js"
            SyntaxHighlighter.Language.PHP -> "php"
            SyntaxHighlighter.Language.JSON -> "json"
            SyntaxHighlighter.Language.XML -> "xml"
            SyntaxHighlighter.Language.CSV -> "csv"
            SyntaxHighlighter.Language.MARKDOWN -> "md"
            SyntaxHighlighter.Language.SQL -> "sql"
            SyntaxHighlighter.Language.PYTHON -> "py"
            SyntaxHighlighter.Language.YAML -> "yaml"
        }
        if (extKey == null) {
            statusLanguage.setTextColor(getColor(R.color.status_bar_text))
            statusLanguage.setTypeface(null, Typeface.NORMAL)
        } else {
            // The extension is wrapped in a dummy file name so the repository's extension colour
            // lookup can be reused.
            statusLanguage.setTextColor(recentFilesRepository.getExtensionColor("file.$extKey"))
            statusLanguage.setTypeface(null, Typeface.BOLD)
        }
    }

    private fun showRecentFiles() {
        // A var so the long-press handler can swap in a fresh snapshot after pinning.
        var recentFiles = recentFilesRepository.getRecentFiles()
        if (recentFiles.isEmpty()) {
            Toast.makeText(this, R.string.no_recent_files, Toast.LENGTH_SHORT).show()
            return
        }

        val bsd = BottomSheetDialog(this)
        val view = layoutInflater.inflate(R.layout.recent_dialog, null)
        view.findViewById<TextView>(R.id.recent_dialog_title).text = getString(R.string.recent_files)
        val listView = view.findViewById<ListView>(R.id.recent_list)
        val searchInput = view.findViewById<EditText>(R.id.recent_search)

        fun filterRecentList(query: String = ""): List<RecentFilesRepository.RecentItem> {
            // Matching is a case-insensitive substring of the name. A blank query returns the
            // whole list.
            val normalized = query.lowercase().trim()
            return if (normalized.isEmpty()) {
                recentFiles
            } else {
                recentFiles.filter { item -> item.name.lowercase().contains(normalized) }
            }
        }

        // Starts empty and is filled only through updateRecentList.
        val adapter = object : ArrayAdapter<RecentFilesRepository.RecentItem>(
            this, R.layout.recent_item, mutableListOf<RecentFilesRepository.RecentItem>()
        ) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val row = convertView ?: layoutInflater.inflate(R.layout.recent_item, parent, false)
                val item = getItem(position) ?: return row
                row.findViewById<TextView>(R.id.recent_name).text = item.name
                return row
            }
        }
        listView.adapter = adapter
        fun updateRecentList(query: String = "") {
            val filtered = filterRecentList(query)
            adapter.clear()
            adapter.addAll(filtered)
            adapter.notifyDataSetChanged()
        }
        updateRecentList()
        searchInput.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: android.text.Editable?) {
                updateRecentList(s?.toString() ?: "")
            }
        })

        listView.setOnItemClickListener { _, _, position, _ ->
            val item = adapter.getItem(position) ?: return@setOnItemClickListener
            val uri = Uri.parse(item.uri)
            readAndDisplayFile(uri)
            bsd.dismiss()
        }
        
        listView.setOnItemLongClickListener { _, _, position, _ ->
            val item = adapter.getItem(position) ?: return@setOnItemLongClickListener false
            recentFilesRepository.togglePin(item.uri)
            // Read from the item as it was before the toggle, so true means the file is now
            // unpinned.
            val isPinned = item.pinned
            Toast.makeText(this, if (isPinned) R.string.file_unpinned else R.string.file_pinned, Toast.LENGTH_SHORT).show()
            // Reloaded so pin state and order match the repository, then the current search text
            // is reapplied.
            recentFiles = recentFilesRepository.getRecentFiles()
            updateRecentList(searchInput.text.toString())
            true
        }
        
        view.findViewById<TextView>(R.id.recent_clear).setOnClickListener {
            MaterialAlertDialogBuilder(this)
                .setTitle(R.string.clear_history)
                .setMessage(R.string.clear_history_confirm)
                .setPositiveButton(R.string.clear_history) { _, _ ->
                    recentFilesRepository.clearHistory()
                    Toast.makeText(this, R.string.history_cleared, Toast.LENGTH_SHORT).show()
                    bsd.dismiss()
                }
                .setNegativeButton(R.string.cancel, null)
                .show()
        }
        bsd.setContentView(view)
        bsd.show()
    }

    private fun tryProceedPaymentIntent(intent: Intent) {}

    companion object

    private class FileTooLargeException : Exception()

    /** Counts bytes read from [source] and throws [FileTooLargeException] once [limit] is exceeded. */
    private class LimitedInputStream(source: InputStream, private val limit: Long) : FilterInputStream(source) {
        private var total: Long = 0

        override fun read(): Int {
            val read = super.read()
            if (read >= 0) {
                account(1L)
            }
            return read
        }

        override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
            val read = super.read(buffer, offset, length)
            // End of stream (-1) and zero-length reads add nothing to the total.
            if (read > 0) {
                account(read.toLong())
            }
            return read
        }

        private fun account(count: Long) {
            total += count
            if (total > limit) {
                throw FileTooLargeException()
            }
        }
    }

}
