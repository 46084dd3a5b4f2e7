package com.ixdeza.notepad

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.TypedValue
import android.view.Menu
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.IntentCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity(), HtmlPreviewSource {

    private var autoCloseTagsEnabled = true
    private var autoPairsEnabled = true
    private var autoIndentEnabled = true

    private var isDarkMode = false

    // Main tab state.
    val tabManager = TabManager()

    private lateinit var billingHelper: StoreBillingHelper
    lateinit var recentFilesRepository: RecentFilesRepository

    // Background jobs for highlighting and search.
    private var highlightJob: Job? = null
    private var searchJob: Job? = null

    private val autoSaveScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    lateinit var editText: CodeEditText

    private lateinit var codeToolbarButtons: LinearLayout

    private val codeSymbols: List<Pair<String, String>> = buildList {
        add("{" to "{}")
        add("<" to "<>")
        add("<?>" to "<?php ?>")
        add("/>" to " />")
        add("</" to "</>")
        add("()" to "()")
        add("\"" to "\"\"")
        add("=" to "=")
        add("Tab" to "    ")
    }

    /**
     * Only VIEW, EDIT and SEND are handled. Any other action, or a null intent, leaves the current
     * tabs untouched.
     */
    private fun handleIncomingIntent(intent: Intent?) {
        val action = intent?.action ?: return
        if (action != Intent.ACTION_VIEW &&
            action != Intent.ACTION_EDIT &&
            action != Intent.ACTION_SEND
        ) return

        val uri = when {
            // The intent's data URI wins over EXTRA_STREAM, which is read only for SEND.
            intent.data != null -> intent.data
            action == Intent.ACTION_SEND &&
                intent.hasExtra(Intent.EXTRA_STREAM) ->
                IntentCompat.getParcelableExtra(
                    intent,
                    Intent.EXTRA_STREAM,
                    Uri::class.java
                )

            else -> null
        }

        // URIs with any other scheme, such as http, are ignored without opening a tab.
        if (uri != null && (uri.scheme == "content" || uri.scheme == "file")) {
            takePersistablePermission(uri)
            recentFilesRepository.addToRecent(uri, getFileName(uri))
            readAndDisplayFile(uri)
            // Clearing the action makes a later call with this same intent return early, so the
            // file is not opened twice.
            intent.action = null
        }
    }

    override fun onPause() {
        super.onPause()
        saveCurrentTabState()

        // Save on background only for modified, file-backed tabs.
        val modifiedTabs = tabManager.allTabs().filter { tab ->
            tab.isModified && tab.uri != null
        }
        // The URI and text pairs are built here on the main thread, so the background job never
        // reads tabManager. The filter above guarantees that uri is non-null.
        val tabsToSave = modifiedTabs.map { tab ->
            tab.uri!! to tab.text
        }

        if (tabsToSave.isNotEmpty()) {
            // With SupervisorJob, one failed save does not cancel autoSaveScope for later pauses.
            // A save still running when onDestroy cancels the scope is cancelled too.
            autoSaveScope.launch {
                saveModifiedTabs(tabsToSave, this@MainActivity)
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Sync the in-memory text of the current tab before snapshot.
        saveCurrentTabState()

        val tabCount = tabManager.getTabCount()
        outState.putInt("tab_count", tabCount)
        outState.putInt("current_tab_index", tabManager.getCurrentIndex())

        // Save at most 300,000 characters of tab text in total; keep the active tab first.
        val maxTotalSize = 300_000
        var remainingSize = maxTotalSize

        // Keys keep each tab's original index, so sorting changes only which tabs receive text
        // from the budget, not their restored order. The sort is stable, so tabs in the same group
        // stay in index order.
        val tabs = (0 until tabCount).mapNotNull { i ->
            tabManager.getTab(i)?.let { i to it }
        }.sortedWith(compareBy { (_, tab) ->
            when {
                // This is an identity check, so only the active tab object itself gets priority.
                tab === tabManager.getCurrentTab() -> 0
                tab.uri == null -> 1
                else -> 2
            }
        })

        // Save tab state in this priority order: current -> unsaved -> named.
        for ((index, tab) in tabs) {
            outState.putString("tab_${index}_uri", tab.uri?.toString())
            outState.putString("tab_${index}_name", tab.fileName)

            // A tab that doesn't fit is skipped, but later, smaller tabs can still fit. For
            // example, with a 200,000-character current tab, a 150,000-character unsaved tab and a
            // 50,000-character named tab, the first and last are saved and 0 characters remain.
            val shouldSaveText = tab.text.length <= remainingSize
            if (shouldSaveText) {
                outState.putString("tab_${index}_text", tab.text)
                remainingSize -= tab.text.length
            }
            // Restoring needs this flag to tell a skipped text apart from a tab that was genuinely
            // empty.
            outState.putBoolean("tab_${index}_text_saved", shouldSaveText)

            // Save short metadata for cheap UI restoration.
            outState.putInt("tab_${index}_language", tab.language.ordinal)
            // The name still identifies the language if the enum's order changes, whereas the
            // ordinal would not.
            outState.putString("tab_${index}_language_name", tab.language.name)
            outState.putString("tab_${index}_language_override", tab.languageOverride?.name)
            outState.putInt("tab_${index}_cursor", tab.cursorPosition)
            outState.putBoolean("tab_${index}_modified", tab.isModified)
            outState.putIntArray("tab_${index}_bookmarks", tab.bookmarks.toIntArray())
        }
    }

    override fun onDestroy() {
        // The preview source is detached first, before the jobs and billing connection are torn
        // down.
        HtmlPreviewContentSource.detach(this)
        highlightJob?.cancel()
        searchJob?.cancel()
        autoSaveScope.cancel()
        billingHelper.disconnect()
        super.onDestroy()
    }

    private fun setupCodeToolbar() {
        addToolbarIconButton(R.drawable.ic_undo, R.string.undo) { undo() }
        addToolbarIconButton(R.drawable.ic_redo, R.string.redo) { redo() }
        addToolbarDivider()

        for ((display, insert) in codeSymbols) {
            val btn = Button(this).apply {
                text = display
                textSize = 14f
                minHeight = 0
                minimumHeight = 0
                setPadding(24, 12, 24, 12)
                background = null
                setOnClickListener {
                    val editable = editText.text
                    val start = editText.selectionStart
                    val end = editText.selectionEnd
                    // "Tab" always inserts four spaces.
                    val insertText = if (display == "Tab") "    " else insert

                    // A negative selectionStart means there is no cursor, so nothing is inserted.
                    if (editable == null || start < 0) return@setOnClickListener

                    if (end > start) {
                        editable.replace(start, end, insertText)
                    } else {
                        editable.insert(start, insertText)
                    }
                }
            }
            codeToolbarButtons.addView(btn)
        }
        addToolbarDivider()
        addToolbarIconButton(R.drawable.ic_duplicate, R.string.duplicate_line) { duplicateLine() }
        addToolbarIconButton(R.drawable.ic_delete, R.string.delete_line) { deleteLine() }
        addToolbarIconButton(R.drawable.ic_comment_toggle, R.string.comment) { toggleComment() }
    }

    private fun addToolbarIconButton(
        iconRes: Int,
        descRes: Int,
        action: () -> Unit
    ) {
        val btn = ImageButton(this).apply {
            setImageResource(iconRes)
            contentDescription = getString(descRes)
            val outValue = TypedValue()
            // resolveRefs = true makes resourceId hold the ripple drawable rather than an
            // attribute reference.
            theme.resolveAttribute(
                android.R.attr.selectableItemBackgroundBorderless,
                outValue,
                true
            )
            setBackgroundResource(outValue.resourceId)
            minimumWidth = 0
            minimumHeight = 0
            setPadding(24, 12, 24, 12)
            setOnClickListener { action() }
        }
        codeToolbarButtons.addView(btn)
    }

    private fun addToolbarDivider() {
        val divider = View(this).apply {
            val density = resources.displayMetrics.density
            // These are dp converted to pixels and truncated. At density 2.625 that gives width 2,
            // height 63 and margins 21.
            val width = (1 * density).toInt()
            val height = (24 * density).toInt()
            val horizontalMargin = (8 * density).toInt()

            val params = LinearLayout.LayoutParams(width, height).apply {
                setMargins(horizontalMargin, 0, horizontalMargin, 0)
            }
            layoutParams = params
            setBackgroundColor(getColor(R.color.status_bar_text))
            alpha = 0.3f
        }
        codeToolbarButtons.addView(divider)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main_menu, menu)
        menu.findItem(R.id.action_theme).apply {
            // The icon and title name the theme that tapping will switch to, not the current one.
            setIcon(if (isDarkMode) R.drawable.ic_light else R.drawable.ic_dark)
            title = getString(if (isDarkMode) R.string.light_theme else R.string.dark_theme)
        }
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val currentOverride = getTab().languageOverride
        val langIds = listOf(
            R.id.syntax_auto, R.id.syntax_none, R.id.syntax_html, R.id.syntax_css,
            R.id.syntax_js, R.id.syntax_php, R.id.syntax_json, R.id.syntax_xml,
            R.id.syntax_csv, R.id.syntax_markdown, R.id.syntax_sql,
            R.id.syntax_python, R.id.syntax_yaml
        )
        // Every language item is unchecked first so that exactly one ends up checked.
        langIds.forEach { menu.findItem(it)?.isChecked = false }
        // This when is exhaustive over Language. A new language needs a branch here and its id in
        // langIds.
        val selectedId = when (currentOverride) {
            null -> R.id.syntax_auto
            SyntaxHighlighter.Language.NONE -> R.id.syntax_none
            SyntaxHighlighter.Language.HTML -> R.id.syntax_html
            SyntaxHighlighter.Language.CSS -> R.id.syntax_css
            SyntaxHighlighter.Language.JS -> R.id.syntax_js
            SyntaxHighlighter.Language.PHP -> R.id.syntax_php
            SyntaxHighlighter.Language.JSON -> R.id.syntax_json
            SyntaxHighlighter.Language.XML -> R.id.syntax_xml
            SyntaxHighlighter.Language.CSV -> R.id.syntax_csv
            SyntaxHighlighter.Language.MARKDOWN -> R.id.syntax_markdown
            SyntaxHighlighter.Language.SQL -> R.id.syntax_sql
            SyntaxHighlighter.Language.PYTHON -> R.id.syntax_python
            SyntaxHighlighter.Language.YAML -> R.id.syntax_yaml
        }
        menu.findItem(selectedId)?.isChecked = true
        menu.findItem(R.id.auto_close_tags_item)?.isChecked = autoCloseTagsEnabled
        menu.findItem(R.id.auto_pairs_item)?.isChecked = autoPairsEnabled
        menu.findItem(R.id.auto_indent_item)?.isChecked = autoIndentEnabled
        menu.findItem(R.id.action_word_wrap)?.isChecked = isWordWrap()
        // The HTML preview item is shown only when the current language is HTML.
        menu.findItem(R.id.action_html_preview)?.isVisible =
            getCurrentLanguage() == SyntaxHighlighter.Language.HTML
        return super.onPrepareOptionsMenu(menu)
    }

}
