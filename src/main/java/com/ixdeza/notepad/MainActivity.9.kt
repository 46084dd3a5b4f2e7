package com.ixdeza.notepad

import android.content.ActivityNotFoundException
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.provider.OpenableColumns
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlin.text.Regex
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : AppCompatActivity(), HtmlPreviewSource {

    private lateinit var editText: CodeEditText
    private var isDarkMode = false

    private var highlightJob: Job? = null

    private lateinit var billingHelper: StoreBillingHelper

    private fun nextBookmark() {
        if (bookmarks.isEmpty()) {
            Toast.makeText(this, R.string.no_bookmarks, Toast.LENGTH_SHORT).show()
            return
        }

        val currentLine = getCurrentLine()
        // Wraps around: the first bookmark after the cursor line, or else the lowest bookmark. The
        // `!!` cannot fail because the empty set returned above.
        val nextBookmark = bookmarks.filter { it > currentLine }.minOrNull()
            ?: bookmarks.minOrNull()!!

        goToLine(nextBookmark)
    }

    /**
     * Returns a 1-based line number by counting newlines before the cursor. For example, with the
     * cursor at offset 3 in "a\nbc" the result is 2. A missing text or an out-of-range selection,
     * such as -1, gives 1.
     */
    private fun getCurrentLine(): Int {
        val cursorPos = editText.selectionStart
        val text = editText.text ?: return 1
        if (cursorPos < 0 || cursorPos > text.length) return 1

        var line = 1
        for (i in 0 until cursorPos) {
            if (text[i] == '\n') line++
        }
        return line
    }

    private fun showFileStats() {
        val text = editText.text.toString()
        // Empty text counts as 0 lines, otherwise newlines + 1. For example, "a\n" counts as 2
        // lines, and its trailing empty line also counts toward emptyLines.
        val lines = if (text.isEmpty()) 0 else text.count { it == '\n' } + 1
        val words = if (text.isBlank()) 0 else text.trim().split(Regex("\\s+")).size
        val chars = text.length
        // Kotlin's toByteArray encodes as UTF-8, so multi-byte characters make this larger than
        // the character count.
        val size = formatFileSize(text.toByteArray().size)

        val textLines = text.split('\n')
        val emptyLines = textLines.count { it.isBlank() }
        val maxLineLength = textLines.maxOfOrNull { it.length } ?: 0
        // Integer division truncates. For example, "ab\ncde" gives 5 / 2 = 2.
        val avgLineLength = if (textLines.isNotEmpty()) textLines.sumOf { it.length } / textLines.size else 0
        val spaces = text.count { it == ' ' }
        val tabs = text.count { it == '\t' }

        val currentLang = getCurrentLanguage()
        val langName = when (currentLang) {
            SyntaxHighlighter.Language.HTML -> "HTML"
            SyntaxHighlighter.Language.CSS -> "CSS"
            SyntaxHighlighter.Language.JS -> "JavaScript"
            SyntaxHighlighter.Language.PHP -> "PHP"
            SyntaxHighlighter.Language.JSON -> "JSON"
            SyntaxHighlighter.Language.XML -> "XML"
            SyntaxHighlighter.Language.CSV -> getString(R.string.syntax_csv)
            SyntaxHighlighter.Language.MARKDOWN -> getString(R.string.syntax_markdown)
            SyntaxHighlighter.Language.SQL -> getString(R.string.syntax_sql)
            SyntaxHighlighter.Language.PYTHON -> getString(R.string.syntax_python)
            SyntaxHighlighter.Language.YAML -> getString(R.string.syntax_yaml)
            SyntaxHighlighter.Language.NONE -> getString(R.string.language_none)
        }

        val encoding = getString(R.string.stats_encoding)

        val stats = buildString {
            appendLine(getString(R.string.stats_lines, lines))
            appendLine(getString(R.string.stats_empty_lines, emptyLines))
            appendLine(getString(R.string.stats_max_line_length, maxLineLength))
            appendLine(getString(R.string.stats_avg_line_length, avgLineLength))
            appendLine(getString(R.string.stats_words, words))
            appendLine(getString(R.string.stats_chars, chars))
            appendLine(getString(R.string.stats_spaces, spaces))
            appendLine(getString(R.string.stats_tabs, tabs))
            appendLine(getString(R.string.stats_size, size))
            appendLine(getString(R.string.stats_language, langName))
            append(encoding)
        }

        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.file_stats)
            .setMessage(stats)
            .setPositiveButton(R.string.cancel, null)
            .show()
    }

    /**
     * Zobrazí dialog s informacemi o aplikaci a jejích komponentách.
     */
    private fun showAboutDialog() {
        val version = "1.3"
        val about = buildString {
            appendLine(getString(R.string.about_version, version))
            appendLine()
            appendLine(getString(R.string.about_licenses_title))
            appendLine(getString(R.string.about_license_fira))
            appendLine(getString(R.string.about_license_material))
            append(getString(R.string.about_license_primer))
        }

        val dialogView = layoutInflater.inflate(
            R.layout.about_dialog,
            null
        )
        dialogView.findViewById<TextView>(R.id.about_text).text = about
        dialogView.findViewById<TextView>(R.id.developer_info)
            .setText(R.string.developer_info)
        dialogView.findViewById<TextView>(R.id.privacy_link).setOnClickListener {
            try {
                val intent = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(getString(R.string.privacy_policy_url))
                )
                startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(this, R.string.browser_not_found, Toast.LENGTH_SHORT).show()
            }
        }
        dialogView.findViewById<View>(R.id.support_button).visibility = View.GONE

        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.about_app)
            .setView(dialogView)
            .setPositiveButton(R.string.ok, null)
            .show()
    }

    private fun showSupportFromAbout(view: View) {
        showSupportDialog()
    }

    private fun showSupportDialog() {
        // The loading dialog's Cancel only sets this flag. A product list or error that arrives
        // later is dropped, as it is when the activity is finishing.
        var cancelled = false
        val loadingDialog = MaterialAlertDialogBuilder(this)
            .setTitle(R.string.support_project)
            .setMessage(R.string.support_loading)
            .setNegativeButton(R.string.cancel) { _, _ -> cancelled = true }
            .show()

        billingHelper.getProducts(object : StoreBillingHelper.Listener {
            override fun onProductsLoaded(products: List<StoreBillingHelper.ProductInfo>) {
                if (cancelled || isFinishing) return
                loadingDialog.dismiss()
                showSupportProducts(products)
            }

            override fun onError(message: String) {
                if (cancelled || isFinishing) return
                loadingDialog.dismiss()
                Toast.makeText(this@MainActivity, message, Toast.LENGTH_LONG).show()
            }
        })
    }

    fun showSupportProducts(products: List<StoreBillingHelper.ProductInfo>) {
        val displayItems = products.map { "${it.title} \u2014 ${it.priceLabel}" }.toTypedArray()
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.support_project)
            .setItems(displayItems) { _, which ->
                billingHelper.purchase(products[which].productId, isDarkMode, object : StoreBillingHelper.Listener {
                    override fun onPurchaseCompleted() {
                        // Purchase results are posted to the UI thread before any dialog or toast
                        // is shown.
                        runOnUiThread { showSupportThanks() }
                    }

                    override fun onError(message: String) {
                        runOnUiThread {
                            Toast.makeText(this@MainActivity, message, Toast.LENGTH_LONG).show()
                        }
                    }
                })
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    fun showSupportThanks() {
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.support_thanks_title)
            .setMessage(R.string.support_thanks_message)
            .setPositiveButton(R.string.ok, null)
            .show()
    }

    private fun formatFileSize(bytes: Int): String {
        return when {
            // Binary thresholds: 1536 bytes shows as 1.5 KB, and 1048576 bytes shows as 1 MB.
            bytes < 1024 -> getString(R.string.file_size_bytes, bytes)
            bytes < 1024 * 1024 -> getString(R.string.file_size_kb, bytes / 1024.0)
            else -> getString(R.string.file_size_mb, bytes / (1024.0 * 1024.0))
        }
    }

    private fun scheduleSyntaxHighlight() {
        // Debounce: every call cancels the pending job, so highlighting runs only after 300 ms
        // without a new call.
        highlightJob?.cancel()
        highlightJob = lifecycleScope.launch {
            delay(300)
            // The text is read once on the main thread. The same snapshot is tokenized and then
            // applied, so token offsets always match the string they were computed from.
            val text = editText.text.toString()
            // Very large texts are not tokenized
            if (text.length > 250000) {
                withContext(Dispatchers.Main) { largeFileHighlight() }
                return@launch
            }
            // Tokenizing runs on a background dispatcher to keep typing responsive. Only applying
            // spans returns to the main thread.
            val tokens = withContext(Dispatchers.Default) { tokenizeSource(text) }
            withContext(Dispatchers.Main) { applyHighlight(text, tokens) }
        }
    }

    private fun undo() {
        if (!undoRedoManager.undo(editText.text!!)) {
            Toast.makeText(this, R.string.nothing_to_undo, Toast.LENGTH_SHORT).show()
            return
        }
        // A negative cursor means there is no position to restore, so the selection is left as it
        // is.
        if (undoRedoManager.lastResultCursor >= 0) {
            editText.setSelection(undoRedoManager.lastResultCursor)
        }
        updateLineNumbers()
        updateStatusBar()
        scheduleSyntaxHighlight()
    }

    private fun redo() {
        if (!undoRedoManager.redo(editText.text!!)) {
            Toast.makeText(this, R.string.nothing_to_redo, Toast.LENGTH_SHORT).show()
            return
        }
        if (undoRedoManager.lastResultCursor >= 0) {
            editText.setSelection(undoRedoManager.lastResultCursor)
        }
        updateLineNumbers()
        updateStatusBar()
        scheduleSyntaxHighlight()
    }

    private fun takePersistablePermission(uri: Uri) {
        // A URI that cannot grant persistable access throws SecurityException. That failure is
        // ignored, and the permission is then not kept beyond the current grant.
        try {
            contentResolver.takePersistableUriPermission(
                uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION or
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            )
        } catch (e: SecurityException) { }
    }

    /**
     * Falls back from DISPLAY_NAME to the text after the last '/' of the last path segment, then
     * to "file". Any query exception uses the same fallback, so the result is never blank.
     */
    fun getFileName(uri: Uri): String {
        return try {
            val cursor: Cursor? = contentResolver.query(uri, null, null, null, null)
            cursor?.use {
                val nameIndex = it.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (nameIndex >= 0 && it.moveToFirst() && !it.isNull(nameIndex))
                    it.getString(nameIndex)?.takeIf { name -> name.isNotBlank() }
                        ?: uri.lastPathSegment?.substringAfterLast('/')
                            ?.takeIf { segment -> segment.isNotBlank() }
                        ?: "file"
                else uri.lastPathSegment?.substringAfterLast('/')
                    ?.takeIf { segment -> segment.isNotBlank() } ?: "file"
            } ?: uri.lastPathSegment?.substringAfterLast('/')
                ?.takeIf { segment -> segment.isNotBlank() } ?: "file"
        } catch (e: Exception) {
            uri.lastPathSegment?.substringAfterLast('/')
                ?.takeIf { segment -> segment.isNotBlank() } ?: "file"
        }
    }
}
