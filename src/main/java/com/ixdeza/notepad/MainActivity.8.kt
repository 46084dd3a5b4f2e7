package com.ixdeza.notepad

import android.content.Intent
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : AppCompatActivity(), HtmlPreviewSource {

    lateinit var editText: CodeEditText
    private lateinit var scrollView: ScrollView
    lateinit var searchBar: LinearLayout
    private lateinit var lineNumbers: TextView
    val tabManager = TabManager()
    private lateinit var snippetsProvider: SnippetsProvider
    private lateinit var customSnippetsRepository: CustomSnippetsRepository
    private var fontSizeSp = 16
    private var isAutoClosing = false
    private lateinit var editorSession: EditorSessionViewModel

    override fun currentText(): String = editText.text.toString()

    /**
     * Lines are 1-based. If the text has fewer lines than lineNum, the method returns without
     * moving the cursor or scrolling.
     */
    private fun goToLine(lineNum: Int) {
        if (lineNum < 1) return
        var offset = 0
        val text = editText.text.toString()
        var lines = 1
        // Walks one newline per line. For "a\nbc\nd" and lineNum 3, offset ends at 5, the start of
        // "d".
        while (lines < lineNum) {
            val nl = text.indexOf('\n', offset)
            if (nl < 0) return
            offset = nl + 1
            lines++
        }
        editText.setSelection(offset)
        // The layout is null before the first layout pass. In that case the cursor moves but the
        // view does not scroll.
        editText.layout?.let { layout ->
            val line = layout.getLineForOffset(offset)
            scrollView.smoothScrollTo(0, layout.getLineTop(line))
        }
    }

    private fun openHtmlPreview() {
        if (getCurrentLanguage() != SyntaxHighlighter.Language.HTML) return
        // The text is captured on the main thread before the IO switch, because the editor must
        // not be read from a background thread.
        val source = currentText()
        HtmlPreviewContentSource.attach(this)
        lifecycleScope.launch {
            val written = withContext(Dispatchers.IO) {
                writeHtmlPreview(this@MainActivity, source)
            }
            // The preview activity is started only after the file has been written, so it never
            // opens on a missing or stale file.
            if (!written) {
                Toast.makeText(this@MainActivity, R.string.preview_error, Toast.LENGTH_SHORT).show()
                return@launch
            }
            startActivity(Intent(this@MainActivity, HtmlPreviewActivity::class.java))
        }
    }

    private fun shareFile() {
        val text = editText.text.toString()
        if (text.isEmpty()) {
            Toast.makeText(this, R.string.nothing_to_copy, Toast.LENGTH_SHORT).show()
            return
        }
        shareText(text)
    }

    fun shareText(text: String) {
        val shareIntent = Intent().apply {
            action = Intent.ACTION_SEND
            putExtra(Intent.EXTRA_TEXT, text)
            type = "text/plain"
        }
        startActivity(Intent.createChooser(shareIntent, getString(R.string.share_file)))
    }

    private fun toggleWordWrap() {
        editorSession.setWordWrap(!isWordWrap)
        applyWordWrap()
        invalidateOptionsMenu()
        val message = if (isWordWrap) R.string.word_wrap_on else R.string.word_wrap_off
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    private fun applyWordWrap() {
        // Horizontal scrolling is turned off to let lines wrap.
        editText.setHorizontallyScrolling(!isWordWrap)
        editText.invalidate()
        // With no open tab there are no line numbers to refresh.
        if (tabManager.currentTab != null) updateLineNumbers()
    }

    private fun applyFontSize() {
        val sizeSp = fontSizeSp.toFloat()
        editText.textSize = sizeSp
        // The gutter uses the same size so numbers stay aligned with text lines.
        lineNumbers.textSize = sizeSp
        if (tabManager.currentTab != null) updateLineNumbers()
    }

    private fun showFontSizeDialog() {
        val density = resources.displayMetrics.density
        val paddingH = (20 * density).toInt()
        val paddingTop = (12 * density).toInt()
        val scaleBar = SeekBar(this).apply {
            // The bar's 0..20 maps to 10..30 sp. For example, 16 sp gives progress 6.
            max = 20
            progress = fontSizeSp - 10
        }
        val valueText = TextView(this).apply {
            val sizeLabel = fontSizeSp
            text = this@MainActivity.getString(R.string.font_size_value, sizeLabel)
        }
        val sample = TextView(this).apply {
            text = "const color = #ff0000;"
            typeface = ResourcesCompat.getFont(this@MainActivity, R.font.fira_code)
            textSize = fontSizeSp.toFloat()
            setPadding(0, paddingTop, 0, (4 * density).toInt())
        }
        val previousSize = fontSizeSp
        // The size is applied to the editor live while dragging. It is saved only on OK, and
        // Cancel or dismiss restores previousSize.
        fun applyScale(size: Int) {
            fontSizeSp = size
            valueText.text = getString(R.string.font_size_value, size)
            sample.textSize = size.toFloat()
            applyFontSize()
        }
        // The listener is attached after progress is set, so the initial assignment does not call
        // applyScale.
        scaleBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(
                seekBar: SeekBar?,
                progress: Int,
                fromUser: Boolean,
            ) = applyScale(progress + 10)

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(paddingH, paddingTop, paddingH, 0)
            addView(valueText)
            addView(sample)
            addView(scaleBar)
        }
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.font_size)
            .setView(content)
            .setPositiveButton(R.string.ok) { _, _ ->
                getSharedPreferences("settings", MODE_PRIVATE)
                    .edit()
                    .putInt("font_size", fontSizeSp)
                    .apply()
            }
            .setNegativeButton(R.string.cancel) { _, _ ->
                fontSizeSp = previousSize
                applyFontSize()
            }
            .setOnCancelListener {
                fontSizeSp = previousSize
                applyFontSize()
            }
            .show()
    }

    /**
     * The first match wins, so order matters. For example, "html-css" gives "html", and an
     * unmatched name gives "".
     */
    fun snippetExt(name: String): String = when {
        name.startsWith("html", true) -> "html"
        name.contains("php", true) -> "php"
        name.contains("css", true) -> "css"
        name.contains("json", true) -> "json"
        name.contains("markdown", true) || name.contains("md", true) -> "md"
        name.contains("sql", true) -> "sql"
        name.contains("python", true) || name.endsWith(".py", true) -> "py"
        name.contains("yaml", true) || name.contains("yml", true) -> "yaml"
        else -> ""
    }

    private fun allSnippets(): List<SnippetsProvider.Snippet> =
        snippetsProvider.snippets + customSnippetsRepository.getSnippets()

    private fun snippetAdapter(snippets: List<SnippetsProvider.Snippet>) =
        SnippetAdapter(this, snippets, R.layout.snippet_item)

    private fun showSnippetsDialog() {
        // Built-in snippets come first in allSnippets(). Positions below this count are built-in.
        val builtInCount = snippetsProvider.snippets.size
        val snippets = allSnippets()
        val dialog = MaterialAlertDialogBuilder(this)
            .setTitle(R.string.snippets)
            .setAdapter(snippetAdapter(snippets)) { _, which ->
                val content = snippets[which].content
                // selectionStart is negative when there is no selection. In that case the snippet
                // is appended at the end.
                val cursorPos = editText.selectionStart
                // The flag is raised only for the duration of the programmatic insert. It is reset
                // right after, so typed input is unaffected.
                isAutoClosing = true
                if (cursorPos >= 0) editText.text!!.insert(cursorPos, content) else editText.append(content)
                isAutoClosing = false
                markCurrentTabModified()
            }
            .setPositiveButton(R.string.add_snippet) { dlg, _ ->
                dlg.dismiss()
                // The list is rebuilt on reopen so a newly saved snippet appears.
                showSnippetEditorDialog(onSaved = { showSnippetsDialog() })
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
        // Only custom snippets, listed after the built-in ones, can be deleted
        dialog.listView?.setOnItemLongClickListener { _, _, position, _ ->
            if (position < builtInCount) return@setOnItemLongClickListener false
            // The adapter and this handler share the same snippets list, so the position maps to
            // the same item.
            val snippet = snippets[position]
            MaterialAlertDialogBuilder(this)
                .setTitle(R.string.delete_snippet)
                .setMessage(getString(R.string.delete_snippet_confirm, snippet.name))
                .setPositiveButton(R.string.delete_snippet) { _, _ ->
                    customSnippetsRepository.deleteSnippet(snippet.name)
                    Toast.makeText(this, R.string.snippet_deleted, Toast.LENGTH_SHORT).show()
                    // The open list holds a stale copy, so it is dismissed and reopened after
                    // deletion.
                    dialog.dismiss()
                    showSnippetsDialog()
                }
                .setNegativeButton(R.string.cancel, null)
                .show()
            // Returning true consumes the long press, so the item's click handler does not also
            // insert the snippet.
            true
        }
    }

    fun showSnippetEditorDialog(onSaved: () -> Unit, initialContent: String = "") {
        val density = resources.displayMetrics.density
        val paddingH = (20 * density).toInt()
        val paddingV = (12 * density).toInt()
        val nameInput = EditText(this).apply {
            hint = getString(R.string.snippet_name_hint)
            inputType = InputType.TYPE_CLASS_TEXT
            setSingleLine(true)
        }
        val contentInput = EditText(this).apply {
            hint = getString(R.string.snippet_content_hint)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            minLines = 6
            gravity = Gravity.TOP
            typeface = ResourcesCompat.getFont(this@MainActivity, R.font.fira_code)
            setText(initialContent)
        }
        val container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(paddingH, paddingV, paddingH, paddingV)
            addView(nameInput)
            addView(contentInput)
        }
        val dialog = MaterialAlertDialogBuilder(this)
            .setTitle(R.string.add_snippet)
            .setView(container)
            .setPositiveButton(R.string.ok, null)
            .setNegativeButton(R.string.cancel, null)
            .show()
        // Replaces the default handler so the dialog stays open on invalid input
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val name = nameInput.text.toString()
            val content = contentInput.text.toString()
            if (name.isBlank()) {
                Toast.makeText(this, R.string.snippet_name_required, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (content.isBlank()) {
                Toast.makeText(this, R.string.snippet_content_required, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Saving under an existing name replaces that snippet rather than adding a second one.
            when (customSnippetsRepository.saveSnippet(name, content)) {
                CustomSnippetsRepository.AddResult.ADDED -> {
                    Toast.makeText(this, R.string.snippet_added, Toast.LENGTH_SHORT).show()
                    dialog.dismiss()
                    onSaved()
                }
                CustomSnippetsRepository.AddResult.REPLACED -> {
                    Toast.makeText(this, R.string.snippet_replaced, Toast.LENGTH_SHORT).show()
                    dialog.dismiss()
                    onSaved()
                }
                // The dialog stays open so the user can cancel.
                CustomSnippetsRepository.AddResult.LIMIT_REACHED -> {
                    Toast.makeText(this, R.string.snippet_limit_reached, Toast.LENGTH_SHORT).show()
                }
                // The dialog stays open with no message.
                CustomSnippetsRepository.AddResult.INVALID -> Unit
            }
        }
    }

    private fun showNewFileTemplateDialog() {
        // The empty template at index 0 has empty content. Picking it opens a blank tab.
        val templatePart = SnippetsProvider.Snippet(getString(R.string.empty_template), "")
        val snippets = listOf(templatePart) + allSnippets()
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.new_file)
            .setAdapter(snippetAdapter(snippets)) { _, which ->
                openNewTab()
                searchBar.visibility = View.GONE
                val content = snippets[which].content
                // Empty content leaves the new tab unmodified.
                if (content.isNotEmpty()) {
                    isAutoClosing = true
                    editText.text!!.insert(0, content)
                    isAutoClosing = false
                    markCurrentTabModified()
                }
                Toast.makeText(this, R.string.new_file_created, Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun toggleBookmark() {
        val line = getCurrentLine()
        // A second toggle on the same line removes its bookmark.
        if (bookmarks.contains(line)) {
            bookmarks.remove(line)
            Toast.makeText(this, getString(R.string.bookmark_removed, line), Toast.LENGTH_SHORT).show()
        } else {
            bookmarks.add(line)
            Toast.makeText(this, getString(R.string.bookmark_added, line), Toast.LENGTH_SHORT).show()
        }
        // Redraws the line-number column so the bookmark change shows.
        updateLineNumbers()
    }

}
