package com.ixdeza.notepad

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.WindowCompat
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.io.File

// This file shows one part of the MainActivity class: the options menu handling,
// the colour picker flow, the editor flags and auto-pairing, theme and keyboard
// handling, and the restoring and switching of editor tabs.
// Used here, declared in other parts:
//   private fun getTab(): TabManager.Tab
//   fun getCurrentLanguage(): SyntaxHighlighter.Language
//   fun saveCurrentTabState()
//   fun loadTabIntoEditor()
//   fun renderTabBar()
//   private fun newFile()
//   private fun openFile()
//   private fun save()
//   private fun toggleSearch()
//   private fun copyAll()
//   private fun reloadTabFromDisk(tab: TabManager.Tab)
//   private fun showGoToLineDialog()
//   private fun openHtmlPreview()
//   private fun shareFile()
//   private fun toggleWordWrap()
//   private fun showFontSizeDialog()
//   private fun showSnippetsDialog()
//   private fun toggleBookmark()
//   private fun nextBookmark()
//   private fun showFileStats()
//   private fun showAboutDialog()
//   private fun scheduleSyntaxHighlight()
//   private fun updateStatusBar()
//   private fun showRecentFiles()
class MainActivity : AppCompatActivity(), HtmlPreviewSource {

    lateinit var editText: CodeEditText
    private lateinit var scrollView: ScrollView

    // All open tabs. The MainActivity works with the one tab that is currently active.
    val tabManager = TabManager()

    // Set while the editor text is changed programmatically, so auto-format does not react to it.
    private var isAutoClosing = false

    // Current theme; toggled from the options menu and stored in the settings preferences.
    private var isDarkMode = false

    // Whether closing tags are inserted automatically.
    private var autoCloseTagsEnabled = true

    // Whether bracket / quote pairing is enabled.
    private var autoPairsEnabled = true

    // Whether when Enter a leading indentation are carried over
    private var autoIndentEnabled = true

    // Helper for the smart auto-pairing/auto-wrapping logic.
    private val autoFormatHelper = AutoFormatHelper()

    // Text that was selected before the current edit. When set, a typed opening char wraps it
    // instead of being auto-paired. Null in all other cases.
    private var pendingSelected: CharSequence? = null

    // URI that the camera writes the photo into; deleted again by cleanupColorPickerFile.
    private var colorPickerUri: Uri? = null

    // Line number gutter beside the editor.
    private lateinit var lineNumbers: TextView

    // ==================== Activity Results ====================
    private val pickImageLauncher = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) launchColorPicker(uri)
    }

    private val takePictureLauncher = registerForActivityResult(ActivityResultContracts.TakePicture()) { success ->
        if (success) colorPickerUri?.let { launchColorPicker(it) }
    }

    private val colorPickerLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == RESULT_OK) {
            val hex = result.data?.getStringExtra(ColorPickerActivity.EXTRA_COLOR_HEX) ?: return@registerForActivityResult
            insertColorAtCursor(hex)
        }
        // Runs for both a picked colour and a cancelled picker.
        cleanupColorPickerFile()
    }

    /**
     * On denial, the camera is not launched and only a message is shown.
     */
    private val cameraPermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) launchCamera() else Toast.makeText(this, getString(R.string.camera_permission_needed), Toast.LENGTH_LONG).show()
    }

    // ==================== Option Menu ====================
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_new -> { newFile(); true }
            R.id.action_open -> { openFile(); true }
            R.id.action_save -> { save(); true }
            R.id.action_search -> { toggleSearch(); true }
            R.id.action_copy_all -> { copyAll(); true }
            R.id.action_recent -> { showRecentFiles(); true }
            R.id.action_theme -> { toggleTheme(); true }
            R.id.action_hide_keyboard -> { hideKeyboard(); true }
            R.id.action_go_to_line -> { showGoToLineDialog(); true }
            R.id.action_share -> { shareFile(); true }
            R.id.action_html_preview -> { openHtmlPreview(); true }
            R.id.action_snippets -> { showSnippetsDialog(); true }
            R.id.action_toggle_bookmark -> { toggleBookmark(); true }
            R.id.action_next_bookmark -> { nextBookmark(); true }
            R.id.action_word_wrap -> { toggleWordWrap(); true }
            R.id.action_file_stats -> { showFileStats(); true }
            R.id.action_about -> { showAboutDialog(); true }
            R.id.action_color_picker -> { showColorSourceChooser(); true }
            R.id.action_font_size -> {
                showFontSizeDialog()
                true
            }
            // Returning true consumes the header click so it does not reach super.
            R.id.action_syntax -> {
                // Submenu header. It has no action of its own. The submenu (syntax_auto ... syntax_yaml)
                // items are routed below.
                true
            }
            R.id.action_auto_format -> {
                // Submenu header, same as above (auto_close_tags_item etc. is routed below).
                true
            }
            R.id.auto_close_tags_item -> {
                // The checked state mirrors the flag, and the new value is stored under this key
                // in the "settings" preferences.
                autoCloseTagsEnabled = !autoCloseTagsEnabled
                item.isChecked = autoCloseTagsEnabled
                persistAutoFormatFlag("auto_close_tags", autoCloseTagsEnabled)
                true
            }
            R.id.auto_pairs_item -> {
                autoPairsEnabled = !autoPairsEnabled
                item.isChecked = autoPairsEnabled
                persistAutoFormatFlag("auto_pairs", autoPairsEnabled)
                true
            }
            R.id.auto_indent_item -> {
                autoIndentEnabled = !autoIndentEnabled
                item.isChecked = autoIndentEnabled
                persistAutoFormatFlag("auto_indent", autoIndentEnabled)
                true
            }
            R.id.syntax_auto -> { setLanguageOverride(null); true }
            R.id.syntax_none -> { setLanguageOverride(SyntaxHighlighter.Language.NONE); true }
            R.id.syntax_html -> { setLanguageOverride(SyntaxHighlighter.Language.HTML); true }
            R.id.syntax_css -> { setLanguageOverride(SyntaxHighlighter.Language.CSS); true }
            R.id.syntax_js -> { setLanguageOverride(SyntaxHighlighter.Language.JS); true }
            R.id.syntax_php -> { setLanguageOverride(SyntaxHighlighter.Language.PHP); true }
            R.id.syntax_json -> { setLanguageOverride(SyntaxHighlighter.Language.JSON); true }
            R.id.syntax_xml -> { setLanguageOverride(SyntaxHighlighter.Language.XML); true }
            R.id.syntax_csv -> { setLanguageOverride(SyntaxHighlighter.Language.CSV); true }
            R.id.syntax_markdown -> { setLanguageOverride(SyntaxHighlighter.Language.MARKDOWN); true }
            R.id.syntax_sql -> { setLanguageOverride(SyntaxHighlighter.Language.SQL); true }
            R.id.syntax_python -> { setLanguageOverride(SyntaxHighlighter.Language.PYTHON); true }
            R.id.syntax_yaml -> { setLanguageOverride(SyntaxHighlighter.Language.YAML); true }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Dialog that lets the user pick where the image being analysed comes from: device gallery
     * or phone camera. On cancel nothing happens, activity continues from same state.
     */
    private fun showColorSourceChooser() {
        // Inflated without a parent, because the dialog supplies the container through setView.
        val v = layoutInflater.inflate(R.layout.dialog_color_source, null)
        val d = com.google.android.material.dialog.MaterialAlertDialogBuilder(this)
            .setTitle(R.string.color_picker)
            .setView(v)
            .setNegativeButton(R.string.cancel, null)
            .create()
        v.findViewById<View>(R.id.row_gallery).setOnClickListener {
            // The chooser is dismissed before the picker opens, so it is not left behind on
            // return.
            d.dismiss(); pickImageLauncher.launch("image/*")
        }
        v.findViewById<View>(R.id.row_camera).setOnClickListener {
            d.dismiss(); requestCameraAndPick()
        }
        d.show()
    }

    private fun requestCameraAndPick() {
        when {
            ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED -> launchCamera()
            else -> cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }

    /**
     * Creates a temporary file in app cache dir and hands it to camera. When image returns through takePictureLauncher,
     * file's uri is already stored in colorPickerUri and read from there.
     */
    private fun launchCamera() {
        // The timestamp gives each shot its own file in the cache directory.
        val file = File(cacheDir, "color_picker_${System.currentTimeMillis()}.jpg")
        // The authority must equal the one the FileProvider is registered under, or getUriForFile
        // throws.
        val uri = FileProvider.getUriForFile(this, "${packageName}.fileprovider", file)
        // Stored before launching, because the TakePicture result only reports success and not the
        // uri.
        colorPickerUri = uri
        takePictureLauncher.launch(uri)
    }

    /**
     * Passes the gallery image or camera shot uri to ColorPickerActivity, with read permission granted.
     */
    private fun launchColorPicker(uri: Uri) {
        val intent = Intent(this, ColorPickerActivity::class.java).apply {
            data = uri
            // Lets ColorPickerActivity read the content uri from either the gallery or the
            // FileProvider.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        colorPickerLauncher.launch(intent)
    }

    /**
     * Cleans up the shot temporary file in cache (after ColorPickerActivity result received).
     * Gallery uris belong to picker, not controlled here.
     */
    private fun cleanupColorPickerFile() {
        // Only the camera path sets colorPickerUri, so gallery images are never deleted here. The
        // FileProvider uri is deleted through the content resolver first. If that throws, the uri
        // path is tried as a plain file path.
        colorPickerUri?.let { uri ->
            try { contentResolver.delete(uri, null, null) } catch (_: Exception) {
                try { uri.path?.let { File(it).delete() } } catch (_: Exception) {}
            }
        }
        colorPickerUri = null
    }

    /**
     * Inserts hex into editor at cursor position. Wrapped in isAutoClosing guard,
     * so auto-format does not react to the insertion.
     */
    private fun insertColorAtCursor(hex: String) {
        // selectionStart is -1 when the editor has no cursor; coercing it inserts at position 0.
        // With a selection, the hex goes before it and the selected text stays.
        val start = editText.selectionStart.coerceAtLeast(0)
        // The flag is held only for the insert, so the text watchers that fire during it see the
        // guard.
        isAutoClosing = true
        editText.text?.insert(start, hex)
        isAutoClosing = false
        markCurrentTabModified()
        Toast.makeText(this, getString(R.string.color_inserted, hex), Toast.LENGTH_SHORT).show()
    }

    private fun markCurrentTabModified() {
        // The tab bar is redrawn only on the first change from unmodified to modified.
        if (!getTab().isModified) { getTab().isModified = true; renderTabBar() }
    }

    private fun setLanguageOverride(lang: SyntaxHighlighter.Language?) {
        // Set first, so updateEditorFlags, the highlighter and the status bar all see the new
        // language. Null means automatic detection.
        getTab().languageOverride = lang
        updateEditorFlags()
        scheduleSyntaxHighlight()
        renderTabBar()
        // Rebuilds the options menu so it reflects the new selection.
        invalidateOptionsMenu()
        updateStatusBar()
        Toast.makeText(
            this, when (lang) {
                null -> R.string.syntax_auto
                SyntaxHighlighter.Language.NONE -> R.string.syntax_none
                SyntaxHighlighter.Language.HTML -> R.string.syntax_html
                SyntaxHighlighter.Language.CSS -> R.string.syntax_css
                SyntaxHighlighter.Language.JS -> R.string.syntax_js
                SyntaxHighlighter.Language.PHP -> R.string.syntax_php
                SyntaxHighlighter.Language.JSON -> R.string.syntax_json
                SyntaxHighlighter.Language.XML -> R.string.syntax_xml
                SyntaxHighlighter.Language.CSV -> R.string.syntax_csv
                SyntaxHighlighter.Language.MARKDOWN -> R.string.syntax_markdown
                SyntaxHighlighter.Language.SQL -> R.string.syntax_sql
                SyntaxHighlighter.Language.PYTHON -> R.string.syntax_python
                SyntaxHighlighter.Language.YAML -> R.string.syntax_yaml
            }, Toast.LENGTH_SHORT
        ).show()
    }

    // Languages with angle-bracket tags.
    private fun isTagLanguage(language: SyntaxHighlighter.Language): Boolean {
        return language == SyntaxHighlighter.Language.HTML || language == SyntaxHighlighter.Language.XML ||
                language == SyntaxHighlighter.Language.PHP
    }

    /**
     * Applies the flags that depend on the current language to the editor: tag highlighting
     * (currently: HTML/XML/PHP).
     */
    private fun updateEditorFlags() {
        // Tag highlighting is on only for HTML, XML and PHP; every other language switches it off.
        editText.setTagHighlightEnabled(getCurrentLanguage() in setOf(
            SyntaxHighlighter.Language.HTML,
            SyntaxHighlighter.Language.XML,
            SyntaxHighlighter.Language.PHP
        ))
    }

    // ==================== Smart auto-pair / auto-wrap ====================
    /**
     * Applies the auto-pair/auto-wrap behaviour for a single newly typed character: skips over
     * an existing closing char, wraps a pending selection, or inserts the matching closing char.
     */
    private fun handleAutoPairChar(ch: Char, start: Int) {
        val editable = editText.text ?: return

        // A closing char is first tried as a skip over an existing one. If trySkipOver declines,
        // the char may still be handled as an opening char below.
        if (ch in AutoFormatHelper.CLOSING_CHARS && autoFormatHelper.trySkipOver(editable, start, ch)) {
            return
        }

        if (ch in AutoFormatHelper.OPENING_CHARS) {
            val selected = pendingSelected
            // A pending selection takes precedence over plain pairing: the selection is wrapped
            // and no closing char is inserted.
            if (selected != null) {
                autoFormatHelper.tryWrapSelection(editable, start, ch, selected)
            } else {
                autoFormatHelper.tryAutoPair(editable, start, ch)
            }
        }
    }

    private fun persistAutoFormatFlag(key: String, value: Boolean) {
        getSharedPreferences("settings", MODE_PRIVATE)
            .edit()
            .putBoolean(key, value)
            .apply()
    }

    /**
     * Sets the status bar and navigation bar icon colours (light/dark): theme-based.
     * In light mode (isDarkMode=false) the icons turn dark that stand out on a bright background,
     * in dark mode the icons turn light that stand out on a dark background.
     */
    private fun applySystemBarsAppearance() {
        val insetsController = WindowCompat.getInsetsController(window, window.decorView)
        // A light appearance means dark icons, so the flags are the inverse of isDarkMode.
        insetsController.isAppearanceLightStatusBars = !isDarkMode
        insetsController.isAppearanceLightNavigationBars = !isDarkMode
    }

    private fun toggleTheme() {
        isDarkMode = !isDarkMode
        // Stored before recreate, so the new activity instance reads the chosen theme.
        getSharedPreferences("settings", MODE_PRIVATE).edit()
            .putBoolean("dark_mode", isDarkMode).apply()
        // The night mode is set for the whole app, not only this activity.
        AppCompatDelegate.setDefaultNightMode(
            if (isDarkMode) AppCompatDelegate.MODE_NIGHT_YES else AppCompatDelegate.MODE_NIGHT_NO
        )
        recreate()
    }

    private fun hideKeyboard() {
        // currentFocus can be null, and then the editor supplies the window token.
        val view = currentFocus ?: editText
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
        editText.clearFocus()
    }

    // ==================== Tab Management ====================
    private fun restoreTabs(savedState: Bundle) {
        // Tab data is stored under keys of the form "tab_<i>_<field>". A missing count restores no
        // tabs.
        val tabCount = savedState.getInt("tab_count", 0)
        val currentIndex = savedState.getInt("current_tab_index", 0)
        for (i in 0 until tabCount) {
            val uriStr = savedState.getString("tab_${i}_uri")
            val uri = uriStr?.let { Uri.parse(it) }
            val fileName = savedState.getString("tab_${i}_name", getString(R.string.untitled_tab))
            val text = savedState.getString("tab_${i}_text")
            val langOrdinal = savedState.getInt("tab_${i}_language", 0)
            val langName = savedState.getString("tab_${i}_language_name")
            val language = langName?.let { n -> SyntaxHighlighter.Language.values().find { it.name == n } }
                ?: SyntaxHighlighter.Language.values().getOrElse(langOrdinal) { SyntaxHighlighter.Language.NONE }
            val cursor = savedState.getInt("tab_${i}_cursor", 0)
            val isModified = savedState.getBoolean("tab_${i}_modified", false)
            val bookmarksArr = savedState.getIntArray("tab_${i}_bookmarks")
            // Converting to a set drops duplicate bookmark lines. A missing array gives an empty
            // set.
            val bookmarks = bookmarksArr?.toMutableSet() ?: mutableSetOf()
            val overrideName = savedState.getString("tab_${i}_language_override")
            // An override name that matches no constant restores as null, which means automatic
            // detection.
            val overrideLang = overrideName?.let { n ->
                SyntaxHighlighter.Language.values().find { it.name == n }
            }
            val tab = TabManager.Tab(
                fileUri = uri,
                fileName = fileName,
                content = text ?: "",
                language = language,
                bookmarks = bookmarks,
                cursorPosition = cursor,
                isModified = isModified,
                languageOverride = overrideLang
            )
            // Only the tab whose position equals the saved current index is selected by this call.
            tabManager.addTab(tab, select = i == currentIndex)
            // No saved text for a tab backed by a file: load its content from disk.
            if (text == null && uri != null) {
                reloadTabFromDisk(tab)
            }
        }
        // With no saved tabs, the editor is not reloaded, but the tab bar is still drawn.
        if (tabManager.tabCount > 0) { loadTabIntoEditor() }
        renderTabBar()
    }

    private fun openNewTab() {
        // When no tab exists yet, there is no current state to save.
        if (tabManager.tabCount > 0) { saveCurrentTabState() }
        val tab = TabManager.Tab(fileUri = null, fileName = getString(R.string.untitled_tab))
        tabManager.addTab(tab)
        loadTabIntoEditor()
        renderTabBar()
    }

    private fun switchTab(index: Int) {
        // Selecting the tab that is already active does nothing: no save, no reload, no fade.
        if (index == tabManager.currentIndex) { return }
        saveCurrentTabState()
        tabManager.switchTo(index)
        renderTabBar()
        // Short crossfade: the old content fades out (~90ms) -> at the alpha=0 point (end action)
        // the new tab is loaded into the editor and fades in (~120ms).
        val overlay = listOf<View>(scrollView, lineNumbers)
        // Stops fades still running from an earlier switch, so their alpha changes and end actions
        // do not overlap with this one.
        overlay.forEach { it.animate().cancel() }
        lineNumbers.animate().alpha(0f).setDuration(90)
        // Only the scroll view's fade carries the end action; the gutter fades alongside it with
        // the same duration. A ViewPropertyAnimator end action does not run when its animation is
        // cancelled. So after a quick second switch, only the latest switch loads content. That
        // load uses whatever tab is current when the fade ends.
        scrollView.animate().alpha(0f).setDuration(90).withEndAction {
            loadTabIntoEditor()
            overlay.forEach { it.animate().alpha(1f).setDuration(120).start() }
        }.start()
    }

    private fun closeTab(index: Int) {
        val tab = tabManager.getTab(index) ?: return
        // Unsaved tabs close only after confirmation. Cancel leaves the tab open, and the index
        // captured here is the one closed on confirm.
        if (tab.isModified) {
            MaterialAlertDialogBuilder(this)
                .setTitle(R.string.close_tab_title)
                .setMessage(getString(R.string.close_tab_unsaved, tab.fileName))
                .setPositiveButton(R.string.close) { _, _ -> doCloseTab(index) }
                .setNegativeButton(R.string.cancel, null)
                .show()
            return
        }
        doCloseTab(index)
    }

    private fun doCloseTab(index: Int) {
        // Read before closeTab, because closing can shift which index is current. When a tab other
        // than the current one is closed, the editor content is left as it is and only the tab bar
        // is redrawn.
        val wasCurrent = index == tabManager.currentIndex
        tabManager.closeTab(index)
        // The editor never stays without a tab. Closing the last tab adds a fresh untitled one and
        // loads it.
        if (tabManager.tabCount == 0) {
            tabManager.addTab(TabManager.Tab(fileName = getString(R.string.untitled_tab)))
            loadTabIntoEditor()
        } else if (wasCurrent) {
            loadTabIntoEditor()
        }
        renderTabBar()
    }


}
