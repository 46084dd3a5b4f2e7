package com.ixdeza.notepad

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.util.TypedValue
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity(), HtmlPreviewSource {

    private lateinit var editText: CodeEditText
    lateinit var searchBar: LinearLayout
    private lateinit var searchQuery: EditText
    private lateinit var searchHistoryRepository: SearchHistoryRepository
    private val tabManager = TabManager()
    private lateinit var recentFilesRepository: RecentFilesRepository

    private fun saveCurrentTabState() {
        val tab = tabManager.getCurrentTab() ?: return
        tab.text = editText.text.toString()
        // selectionStart is -1 when the editor has no selection, so 0 is stored instead.
        tab.cursorPosition = editText.selectionStart.coerceAtLeast(0)
    }

    private fun loadTabIntoEditor() {
        val tab = tabManager.getCurrentTab() ?: return
        // Loading a tab's text is kept out of undo history, so the first undo cannot wipe the
        // editor back to the previous tab's content.
        getUndoRedoManager().withoutRecording {
            editText.setText(tab.text)
            // Clamped so a stored position past the end of the text can never reach setSelection.
            editText.setSelection(tab.cursorPosition.coerceIn(0, tab.text.length))
        }
        clearSearch()
        applyWordWrap()
        updateStatusBar()
        invalidateOptionsMenu()
        updateEditorFlags()
        scheduleSyntaxHighlight()
    }

    private fun badgeTextColor(extension: String, backgroundColor: Int): Int {
        // JS badges always get black text. Extensions outside the set below always get white, and
        // only the listed ones are judged by brightness.
        if (extension == "js") return Color.BLACK
        if (extension !in setOf("md", "markdown", "sql", "py", "yaml", "yml")) return Color.WHITE
        // Weighted brightness on a 0..1 scale. Yellow (255,255,0) gives (0.299+0.587)*255/255 =
        // 0.886, so it gets black text.
        val luminance = (0.299f * Color.red(backgroundColor) +
            0.587f * Color.green(backgroundColor) +
            0.114f * Color.blue(backgroundColor)) / 255f
        return if (luminance > 0.5f) Color.BLACK else Color.WHITE
    }

    private fun renderTabBar() {
        val tabBar = findViewById<LinearLayout>(R.id.tab_bar)
        tabBar.removeAllViews()
        for (i in 0 until tabManager.getTabCount()) {
            val tab = tabManager.getTab(i) ?: continue
            val tabView = layoutInflater.inflate(R.layout.tab_item, tabBar, false)
            val titleView = tabView.findViewById<TextView>(R.id.tab_title)
            titleView.text = tab.getTitle()
            val badgeView = tabView.findViewById<TextView>(R.id.tab_badge)
            val ext = tab.fileName.substringAfterLast('.', "").lowercase()
            // With no dot the extension is empty and no badge shows. Extensions longer than five
            // letters are hidden, except "markdown", so "notes.markdown" shows MARKDOWN.
            if (ext.isNotEmpty() && (ext.length <= 5 || ext == "markdown")) {
                badgeView.text = ext.uppercase()
                badgeView.visibility = View.VISIBLE
                val badgeColor = recentFilesRepository.getExtensionColor(tab.fileName)
                val badgeBg = GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE
                    cornerRadius = 4 * resources.displayMetrics.density
                    setColor(badgeColor)
                }
                badgeView.background = badgeBg
                badgeView.setTextColor(badgeTextColor(ext, badgeColor))
            } else {
                badgeView.visibility = View.GONE
            }
            val indicatorView = tabView.findViewById<View>(R.id.tab_indicator)
            if (i == tabManager.currentIndex) {
                tabView.setBackgroundColor(getColor(R.color.bg_text_area))
                titleView.setTextColor(getColor(R.color.text_color))
                indicatorView.setBackgroundColor(getColor(R.color.accent))
            } else {
                tabView.setBackgroundColor(getColor(R.color.line_number_bg))
                titleView.setTextColor(getColor(R.color.status_bar_text))
                indicatorView.setBackgroundColor(Color.TRANSPARENT)
            }
            // The listeners capture index i from this render. After tabs are added or removed, the
            // bar must be rebuilt so clicks still reach the right tab.
            tabView.setOnClickListener { switchTab(i) }
            val closeButton = tabView.findViewById<TextView>(R.id.tab_close)
            closeButton.setOnClickListener { closeTab(i) }
            tabBar.addView(tabView)
        }
        // New tab button at the end of the tab strip
        val addButton = ImageButton(this).apply {
            setImageResource(R.drawable.ic_add)
            contentDescription = getString(R.string.new_file)
            val typedValue = TypedValue()
            theme.resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, typedValue, true)
            setBackgroundResource(typedValue.resourceId)
            // Zero minimums let the button take only the size of its icon and padding.
            minimumHeight = 0
            minimumWidth = 0
            setPadding(24, 8, 24, 8)
            setOnClickListener { newFile() }
        }
        tabBar.addView(addButton)
    }

    private fun newFile() {
        showNewFileTemplateDialog()
    }

    private fun openFile() {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        // The wildcard type plus EXTRA_MIME_TYPES narrows the picker to these types. octet-stream
        // is included so files with no known type still appear.
        intent.type = "*/*"
        intent.putExtra(
            Intent.EXTRA_MIME_TYPES,
            arrayOf(
                "text/plain", "text/html", "text/css", "text/javascript", "application/javascript",
                "application/x-php", "text/x-php", "application/json", "text/markdown", "text/x-markdown",
                "application/sql", "text/x-sql", "text/xml", "application/xml", "text/csv",
                "text/comma-separated-values", "application/csv", "application/x-csv", "text/x-comma-separated-values",
                "application/vnd.ms-excel", "application/octet-stream"
            )
        )
        intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        openFileLauncher.launch(intent)
    }

    private fun save() {
        // A tab that already has a URI is written in place. Otherwise the user picks a location,
        // and the name defaults to "new.txt".
        if (getCurrentUri() != null) {
            saveToFile(getCurrentUri()!!)
            return
        }
        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.type = "*/*"
        intent.putExtra(Intent.EXTRA_TITLE, "new.txt")
        createFileLauncher.launch(intent)
    }

    private lateinit var openFileLauncher: ActivityResultLauncher<Intent>
    private lateinit var createFileLauncher: ActivityResultLauncher<Intent>

    private fun setupSelectionActionMode() {
        val baseCallback = editText.customSelectionActionModeCallback
        editText.customSelectionActionModeCallback = object : ActionMode.Callback {

            override fun onCreateActionMode(mode: ActionMode?, menu: Menu?): Boolean {
                // With no base callback the mode is still created, so the menu appears.
                val created = baseCallback?.onCreateActionMode(mode, menu) ?: true
                menu ?: return created

                addDefaultSelectionItems(menu)
                addSelectionItems(menu)

                return created
            }

            override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean {
                val changed = baseCallback?.onPrepareActionMode(mode, menu) ?: false
                menu ?: return changed

                // Prepare can run many times for one action mode. The findItem checks in both
                // helpers keep items from being added twice.
                addDefaultSelectionItems(menu)
                addSelectionItems(menu)

                return changed
            }

            override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?): Boolean {
                // Text currently selected in the editor, empty when nothing is selected
                val selectedText = editText.text?.let { content ->
                    val start = editText.selectionStart.coerceAtLeast(0)
                    val end = editText.selectionEnd.coerceAtLeast(0)
                    // When selecting backwards, start can be greater than end. Without min/max,
                    // subSequence would throw.
                    content.subSequence(minOf(start, end), maxOf(start, end)).toString()
                }.orEmpty()
                when (item?.itemId) {
                    SELECTION_MENU_FIND -> {
                        openSearchForSelection(selectedText)
                        mode?.finish()
                        return true
                    }

                    SELECTION_MENU_WEB_SEARCH -> {
                        searchSelectionOnWeb(selectedText)
                        mode?.finish()
                        return true
                    }

                    SELECTION_MENU_SHARE -> {
                        shareSelectedText()
                        mode?.finish()
                        return true
                    }

                    SELECTION_MENU_SAVE_SNIPPET -> {
                        CodeSnippetManagerDialog.show(this@MainActivity)
                        mode?.finish()
                        return true
                    }

                    else -> return baseCallback?.onActionItemClicked(mode, item) ?: false
                }
            }

            override fun onDestroyActionMode(mode: ActionMode?) {
                baseCallback?.onDestroyActionMode(mode)
            }
        }
    }

    /**
     * Orders 10-40 put the standard items before the custom ones at 100-130.
     */
    private fun addDefaultSelectionItems(menu: Menu) {
        if (menu.findItem(android.R.id.cut) == null) {
            menu.add(Menu.NONE, android.R.id.cut, 10, android.R.string.cut)
        }
        if (menu.findItem(android.R.id.copy) == null) {
            menu.add(Menu.NONE, android.R.id.copy, 20, android.R.string.copy)
        }
        if (menu.findItem(android.R.id.paste) == null) {
            menu.add(Menu.NONE, android.R.id.paste, 30, android.R.string.paste)
        }
        if (menu.findItem(android.R.id.selectAll) == null) {
            menu.add(Menu.NONE, android.R.id.selectAll, 40, android.R.string.selectAll)
        }
    }

    private fun addSelectionItems(menu: Menu) {
        if (menu.findItem(SELECTION_MENU_FIND) == null) {
            menu.add(Menu.NONE, SELECTION_MENU_FIND, 100, R.string.selection_find)
        }
        if (menu.findItem(SELECTION_MENU_WEB_SEARCH) == null) {
            menu.add(Menu.NONE, SELECTION_MENU_WEB_SEARCH, 110, R.string.selection_web_search)
        }
        if (menu.findItem(SELECTION_MENU_SHARE) == null) {
            menu.add(Menu.NONE, SELECTION_MENU_SHARE, 120, R.string.selection_share)
        }
        if (menu.findItem(SELECTION_MENU_SAVE_SNIPPET) == null) {
            menu.add(Menu.NONE, SELECTION_MENU_SAVE_SNIPPET, 130, R.string.selection_save_snippet)
        }
    }

    private fun openSearchForSelection(text: String) {
        val density = resources.displayMetrics.density
        // Cancelling drops any running hide, and a cancelled hide never runs its end action, so
        // the bar is not set to GONE right after being shown here.
        searchBar.animate().cancel()
        if (searchBar.visibility != View.VISIBLE) {
            searchBar.visibility = View.VISIBLE
            searchBar.alpha = 0f
            searchBar.translationY = -16f * density
            searchBar.animate()
                .alpha(1f)
                .translationY(0f)
                .setDuration(180)
                .start()
        }
        searchQuery.setText(text)
        // Puts the cursor after the inserted text.
        searchQuery.setSelection(text.length)
        searchQuery.requestFocus()
    }

    private fun searchSelectionOnWeb(text: String) {
        val template = getString(R.string.web_search_url)
        // A null URL means nothing is opened.
        val url = buildWebSearchUrl(template, text) ?: return
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this, R.string.browser_not_found, Toast.LENGTH_SHORT).show()
        }
    }

    private fun toggleSearch() {
        val density = resources.displayMetrics.density
        val hideOffsetPx = -16f * density
        searchBar.animate().cancel()
        if (searchBar.visibility == View.VISIBLE) {
            // The query is read now because clearSearch empties the field at the end of the
            // animation, before it is added to history.
            val currentQuery = searchQuery.text.toString()
            searchBar.animate()
                .alpha(0f)
                .translationY(hideOffsetPx)
                .setDuration(150)
                .withEndAction {
                    // Alpha and offset go back to rest values, so the hidden bar keeps no
                    // animation state.
                    searchBar.visibility = View.GONE
                    searchBar.alpha = 1f
                    searchBar.translationY = 0f
                    searchHistoryRepository.add(currentQuery)
                    clearSearch()
                }
                .start()
        } else {
            resetSearchMode()
            searchBar.visibility = View.VISIBLE
            searchBar.alpha = 0f
            searchBar.translationY = hideOffsetPx
            searchBar.animate()
                .alpha(1f)
                .translationY(0f)
                .setDuration(180)
                .start()
            searchQuery.requestFocus()
        }
    }

    private fun showSearchHistory(anchor: View) {
        val history = searchHistoryRepository.getQueries()
        if (history.isEmpty()) {
            Toast.makeText(this, R.string.search_history_empty, Toast.LENGTH_SHORT).show()
            return
        }

        PopupMenu(this, anchor).apply {
            history.forEachIndexed { index, query ->
                menu.add(Menu.NONE, index, index, query)
            }
            // History items use ids 0..size-1, so this id must stay above that range. Order size+1
            // keeps it last in the menu.
            menu.add(Menu.NONE, Menu.FIRST + 9999, history.size + 1, R.string.clear_search_history)

            setOnMenuItemClickListener { item ->
                if (item.itemId == Menu.FIRST + 9999) {
                    searchHistoryRepository.clear()
                    Toast.makeText(this@MainActivity, R.string.history_cleared, Toast.LENGTH_SHORT).show()
                } else {
                    // getOrNull ignores any id that is not a history index.
                    history.getOrNull(item.itemId)?.let { selected ->
                        searchQuery.setText(selected)
                        searchQuery.setSelection(selected.length)
                    }
                }
                true
            }
            show()
        }
    }

    private fun copyAll() {
        val text = editText.text.toString()
        // Empty text leaves the clipboard unchanged and shows a message instead.
        val isEmpty = text.isEmpty()
        if (!isEmpty) {
            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            clipboard.setPrimaryClip(ClipData.newPlainText("text", text))
            Toast.makeText(this, R.string.copied, Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(this, R.string.nothing_to_copy, Toast.LENGTH_SHORT).show()
        }
    }

    companion object {
        /**
         * onActionItemClicked dispatches on these ids, so they must differ from each other and
         * from ids the wrapped callback handles.
         */
        private const val SELECTION_MENU_FIND = 0x2000001
        private const val SELECTION_MENU_WEB_SEARCH = 0x2000002
        private const val SELECTION_MENU_SHARE = 0x2000003
        private const val SELECTION_MENU_SAVE_SNIPPET = 0x2000004
    }
}
