package com.ixdeza.notepad

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.text.Editable
import android.text.InputType
import android.text.Spanned
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.PopupMenu
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.content.IntentCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.OneShotPreDrawListener
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.color.DynamicColors
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.io.BufferedReader
import java.io.File
import java.io.FilterInputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.util.concurrent.CancellationException
import kotlin.Pair
import kotlin.jvm.internal.Ref
import kotlin.text.Regex
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : AppCompatActivity(), HtmlPreviewSource {

    companion object {
        private const val SEARCH_HISTORY_CLEAR_ID = 10000
        private const val SELECTION_FIND_ID = 33554433
        private const val SELECTION_WEB_SEARCH_ID = 33554434
        private const val SELECTION_SHARE_ID = 33554435
        private const val SELECTION_SNIPPET_ID = 33554436
        internal val SELECTION_ACTION_IDS = setOf(
            SELECTION_FIND_ID,
            SELECTION_WEB_SEARCH_ID,
            SELECTION_SHARE_ID,
            SELECTION_SNIPPET_ID
        )
        /**
         * Texts longer than this many characters are not tokenized; scheduleSyntaxHighlight clears
         * the existing highlighting for them instead.
         */
        private const val MAX_HIGHLIGHT_LENGTH = 250_000
        /**
         * Character budget shared by all tabs in onSaveInstanceState. A tab whose text does not
         * fit is restored without text, and restoreTabs then rereads it from its uri, or leaves it
         * empty if it has no uri.
         */
        const val MAX_SAVED_STATE_TEXT_CHARS = 300_000
        /**
         * 20 MiB, or 20,971,520 bytes. readFileContent checks it twice: against the size the
         * provider reports, and against the bytes actually read through LimitedInputStream.
         */
        private const val MAX_OPEN_FILE_BYTES = 20L * 1024L * 1024L
        /**
         * Delay used by scheduleStatusBarUpdate, so a burst of edits inside this window leads to a
         * single status bar refresh.
         */
        const val EDITOR_REFRESH_DELAY_MS = 120L
        /**
         * Bounds for the editor font size. The stored preference is clamped into this range, and
         * the font size seek bar has MAX - MIN = 20 steps.
         */
        private const val MIN_FONT_SIZE_SP = 10
        private const val MAX_FONT_SIZE_SP = 30
        /**
         * Item ids that addSelectionItems puts into the text selection menu. Their order values of
         * 100 to 130 place them after cut, copy, paste and select all, which use 10 to 40.
         */
        internal const val SELECTION_MENU_FIND = 0x2000001
        internal const val SELECTION_MENU_WEB_SEARCH = 0x2000002
        internal const val SELECTION_MENU_SHARE = 0x2000003
        internal const val SELECTION_MENU_SAVE_SNIPPET = 0x2000004
    }

    private lateinit var scrollView: ScrollView
    private lateinit var lineNumbers: TextView
    internal lateinit var editText: CodeEditText
    internal lateinit var searchBar: LinearLayout
    internal lateinit var searchQuery: EditText
    private lateinit var replaceQuery: EditText
    private lateinit var replaceRow: LinearLayout
    private lateinit var btnSearchMode: Button
    /**
     * Text colour of the search mode button, read once in onCreate before any mode styling. It is
     * restored whenever the mode returns to NORMAL.
     */
    private var searchModeButtonDefaultColor: Int = 0
    /**
     * Line count and bookmark-set hash last drawn in the gutter. When both still match,
     * updateLineNumbers skips rebuilding the gutter text.
     */
    internal var displayedLineCount = 0
    internal var displayedBookmarksHash = 0

    internal val tabManager = TabManager()
    internal val searchManager = SearchManager()

    /**
     * The current tab. The !! throws if no tab exists, so the code relies on onCreate always
     * adding a tab and on doCloseTab replacing the last tab it closes.
     */
    private val tab: TabManager.Tab get() = tabManager.currentTab!!

    /**
     * Reads and writes through the current tab, so the value follows tab switches instead of being
     * stored here.
     */
    private var currentUri: Uri?
        get() = tab.uri
        set(value) {
            tab.uri = value
        }

    /**
     * Word wrap is stored in the ViewModel rather than in a tab. It therefore applies to every tab
     * and outlives configuration changes such as rotation.
     */
    internal val isWordWrap: Boolean get() = editorSession.isWordWrap

    /**
     * A manual override wins. Otherwise the language is detected from the tab's file name, so
     * renaming a file through save-as can change the highlighting.
     */
    internal val currentLanguage: SyntaxHighlighter.Language
        get() = tab.languageOverride ?: syntaxHighlighter.detectLanguage(tab.fileName)

    /**
     * Bookmarks and undo history belong to each tab; both getters resolve through the current tab
     * on every access.
     */
    internal val bookmarks: MutableSet<Int> get() = tab.bookmarks

    private val undoRedoManager: UndoRedoManager get() = tab.undoRedoManager

    private var isDarkMode = false

    internal lateinit var recentFilesRepository: RecentFilesRepository

    /**
     * Coroutine scope for autosave, separate from lifecycleScope and running on IO. With the
     * SupervisorJob, one failed save does not cancel the others. The scope is cancelled in
     * onDestroy.
     */
    private val autoSaveScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Bumped on every gutter update, in both the wrapped and the unwrapped path. The value at that
     * moment is handed to LineNumbersPreDrawRunnable when a wrapped-mode update is scheduled.
     */
    internal var gutterUpdateGeneration = 0

    /**
     * Handles of the debounced or in-flight jobs. Each scheduling call cancels the job it
     * replaces, so only the newest request reaches the UI.
     */
    private var highlightJob: Job? = null
    private var fileReadJob: Job? = null    // In-flight background file read for the current selection
    private var searchJob: Job? = null

    // Nesting depth of text changes currently being applied.
    private var textChangeDepth = 0

    private lateinit var codeToolbarButtons: LinearLayout

    private lateinit var statusCount: TextView
    private lateinit var statusPosition: TextView
    private lateinit var statusLanguage: TextView
    /**
     * True while a delayed status bar refresh is posted; further edits do not post another one
     * until it has run.
     */
    private var statusRefreshPending = false

    internal lateinit var searchCounter: TextView
    /**
     * Cleared by every edit, mode change and tab load. navigateMatch, replaceOne and replaceAll
     * return early while it is false, because stored match offsets may no longer fit the text.
     */
    internal var searchResultsValid = false
    private lateinit var searchHistoryRepository: SearchHistoryRepository
    private lateinit var customSnippetsRepository: CustomSnippetsRepository

    internal lateinit var syntaxHighlighter: SyntaxHighlighter

    private lateinit var billingHelper: StoreBillingHelper

    // Settings
    private var autoCloseTagsEnabled = true
    private var autoPairsEnabled = true
    private var autoIndentEnabled = true
    /**
     * Set around edits made by the code itself. While true, onTextChanged runs no auto-format
     * logic, and afterTextChanged does not mark the tab modified, so callers must mark it
     * themselves.
     */
    private var isAutoClosing = false
    /**
     * While true, every nested text change is stored as an Amendment to the undo record of the
     * outer change instead of getting a record of its own.
     */
    private var isAutoFormatting = false
    /**
     * Selected text that one typed character is about to replace. It is captured in
     * beforeTextChanged so that an opening bracket can wrap it.
     */
    private var pendingSelected: CharSequence? = null
    /**
     * The single character removed by a one-character deletion, kept so that tryDeletePair can see
     * what was deleted.
     */
    private var pendingDeletedChar: Char? = null
    /**
     * Line breaks inserted and removed across the outermost change and any nested changes, summed
     * until afterTextChanged brings the depth back to 0.
     */
    private var pendingInsertedLineBreaks = 0
    private var pendingRemovedLineBreaks = 0
    /**
     * Text removed by the nested change in progress. It is set in beforeTextChanged and consumed
     * in onTextChanged to build an Amendment.
     */
    private var nestedRemoved = ""
    private val pendingAmendments = mutableListOf<UndoRedoManager.Amendment>()

    private var fontSizeSp = 16

    private lateinit var editorSession: EditorSessionViewModel

    private val searchModeController = SearchModeController()

    internal val searchMode: SearchManager.SearchMode get() = searchModeController.mode

    /**
     * Upper bound on search highlight spans; applySearchSpans keeps one of these slots for the
     * current match.
     */
    private val maxSearchSpans = 500

    /**
     * A value of -1 means unknown. updateCachedLineCount counts the full text while the value is
     * below 1, and after that adjusts it by the line breaks each edit removed and added.
     */
    private var cachedLineCount = -1

    private val autoFormatHelper = AutoFormatHelper()
    /**
     * The mode and query of the last search that failed to parse; resetSearchMode clears it.
     */
    internal var lastInvalidSearchError: Pair<SearchManager.SearchMode, String>? = null
    private val lineEditHelper = LineEditHelper()
    private val snippetsProvider = SnippetsProvider()

    /**
     * Pairs of button label and inserted text for the symbol strip. setupCodeToolbar replaces the
     * "Tab" entry's text with four spaces.
     */
    private val codeSymbols = listOf(
        "Tab"  to "\t",
        "{"    to "{",
        "}"    to "}",
        "<"    to "<",
        ">"    to ">",
        "/"    to "/",
        "\\"   to "\\",
        ";"    to ";",
        ":"    to ":",
        "\""   to "\"",
        "'"    to "'",
        "("    to "(",
        ")"    to ")",
        "["    to "[",
        "]"    to "]",
        "="    to "=",
        "+"    to "+",
        "-"    to "-",
        "&"    to "&",
        "|"    to "|",
        "!"    to "!"
    )

    /**
     * Handles a document chosen by the user: take a persistable grant, add it to recent files,
     * then read it into a tab, or switch to the tab if it is already open.
     */
    private val openFileLauncher =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->

            if (result.resultCode == RESULT_OK) {
                val uri = result.data?.data

                if (uri != null) {
                    takePersistablePermission(uri)
                    recentFilesRepository.addToRecent(uri, getFileName(uri))
                    readAndDisplayFile(uri)
                }
            }
        }

    /**
     * Save-as flow. Once the user has created a document, the current tab is written to it and
     * takes on its uri, name and detected language.
     */
    private val createFileLauncher =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->

            if (result.resultCode == RESULT_OK) {
                val uri = result.data?.data ?: return@registerForActivityResult

                takePersistablePermission(uri)
                recentFilesRepository.addToRecent(uri, getFileName(uri))

                // saveToFile takes a text snapshot at once and writes on IO, so the tab fields
                // below are updated before the write finishes.
                saveToFile(uri)

                // set uri
                currentUri = uri

                // set file name
                val name = getFileName(uri)
                // Extension in lower case, for example "notes.TXT" gives "txt". "README" gives ""
                // and "data.backup1" gives "backup1" (7 characters); both cause the warning below.
                val ext = name.substringAfterLast('.', "").lowercase()

                // Warn if the chosen name has an unusual extension.
                if (ext.isEmpty() || ext.length > 5 || !ext.matches(Regex("[a-z0-9]+"))) {
                    Toast.makeText(this, R.string.bad_extension, Toast.LENGTH_LONG).show()
                }

                // Clearing the override lets the new extension pick the language;
                // scheduleSyntaxHighlight below re-tokenizes with it.
                tab.languageOverride = null
                tab.fileName = name
                tab.isModified = false

                // update tab name
                renderTabBar()
                scheduleSyntaxHighlight()                 // Re-highlight with the new file extension
                invalidateOptionsMenu()
            }
        }
    
    private val pickImageLauncher = registerForActivityResult(
            ActivityResultContracts.GetContent()
        ) { uri ->
            uri?.let { launchColorPicker(it) }
        }

    private var colorPickerUri: Uri? = null

    /**
     * The camera writes into the file behind colorPickerUri that launchCamera created. If the
     * capture fails, the temporary file is deleted straight away.
     */
    private val takePictureLauncher = registerForActivityResult(
            ActivityResultContracts.TakePicture()
        ) { success ->
            if (success) {
                colorPickerUri?.let { launchColorPicker(it) }
            } else {
                cleanupColorPickerFile()
            }
        }

    /**
     * Cleanup runs whatever the result was. The gallery flow never sets colorPickerUri, so for
     * gallery picks there is nothing to delete.
     */
    private val colorPickerLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == RESULT_OK) {
                result.data?.getStringExtra(ColorPickerActivity.EXTRA_HEX)?.let { hex ->
                    insertColorAtCursor(hex)
                }
            }
            cleanupColorPickerFile()
        }

    private val cameraPermissionLauncher = registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { isGranted ->
            if (isGranted) {
                launchCamera()
            } else {
                Toast.makeText(
                    this,
                    R.string.camera_permission_denied,
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Тема выставляется до super.onCreate.
        val prefs = getSharedPreferences("settings", MODE_PRIVATE)
        // All four settings are read before super.onCreate, because setDefaultNightMode must run
        // before the theme is applied to this activity.
        isDarkMode = prefs.getBoolean("dark_mode", false)
        autoCloseTagsEnabled = prefs.getBoolean("auto_close_tags", true)
        autoPairsEnabled = prefs.getBoolean("auto_pairs", true)
        autoIndentEnabled = prefs.getBoolean("auto_indent", true)
        AppCompatDelegate.setDefaultNightMode(
            if (isDarkMode) AppCompatDelegate.MODE_NIGHT_YES else AppCompatDelegate.MODE_NIGHT_NO
        )

        super.onCreate(savedInstanceState)
        // Must come after super.onCreate and before applyWordWrap further down, since isWordWrap
        // reads from editorSession.
        editorSession = ViewModelProvider(this)[EditorSessionViewModel::class.java]
        setContentView(R.layout.activity_main)
        // Uses the isDarkMode value read from the preferences above.
        applySystemBarsAppearance()
        DynamicColors.applyToActivityIfAvailable(this)
        recentFilesRepository = RecentFilesRepository(this)
        searchHistoryRepository = SearchHistoryRepository(this)
        customSnippetsRepository = CustomSnippetsRepository(this)
        billingHelper = StoreBillingHelper()

        // Edge-to-edge: сверху отступ под статус-бар, снизу — больший из инсетов
        // навигации и клавиатуры.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.root_layout)) { v, insets ->
            val statusInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars())
            val navInsets = insets.getInsets(WindowInsetsCompat.Type.navigationBars())
            val imeInsets = insets.getInsets(WindowInsetsCompat.Type.ime())
            // The bottom padding is the larger of the navigation bar and keyboard insets, so the
            // content ends above whichever of them is taller. The insets are returned without
            // being consumed.
            v.setPadding(v.paddingLeft, statusInsets.top, v.paddingRight, maxOf(navInsets.bottom, imeInsets.bottom))
            insets
        }
        setSupportActionBar(findViewById<MaterialToolbar>(R.id.toolbar))
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.title = ""

        editText = findViewById(R.id.text_content)
        // Runs right after editText is found, so the callback the view already has is wrapped
        // rather than dropped.
        setupSelectionActionMode()
        // Highlight for the line under the cursor.
        editText.lineHighlightColor = getColor(R.color.line_highlight)
        // Подсветка парных скобок — цвет выделения с альфой 0x66 (~40%).
        editText.bracketHighlightColor = getColor(R.color.selection_highlight) and 0x66FFFFFF
        scrollView = findViewById(R.id.scroll_view)
        searchBar = findViewById(R.id.search_bar)
        searchQuery = findViewById(R.id.search_query)
        searchCounter = findViewById(R.id.search_counter)
        replaceRow = findViewById(R.id.replace_row)
        replaceQuery = findViewById(R.id.replace_query)
        lineNumbers = findViewById(R.id.line_numbers)
        // The gutter uses the editor's typeface, so its row heights match the editor's lines.
        lineNumbers.typeface = editText.typeface
        // Rebuild gutter whenever the editor's bounds change
        editText.addOnLayoutChangeListener { _, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) scheduleLineNumbersUpdate()
        }
        // Runs before any tab exists; applyWordWrap skips the gutter update while currentTab is
        // null.
        applyWordWrap()
        statusPosition = findViewById(R.id.status_position)
        statusLanguage = findViewById(R.id.status_language)
        statusCount = findViewById(R.id.status_count)
        codeToolbarButtons = findViewById(R.id.code_toolbar_buttons)
        btnSearchMode = findViewById(R.id.btn_search_mode)
        searchModeButtonDefaultColor = btnSearchMode.textColors.defaultColor
        // Changing the mode invalidates the current results and reruns a non-empty query under the
        // new mode.
        btnSearchMode.setOnClickListener {
            searchModeController.cycle()
            searchResultsValid = false
            updateSearchModeButtonState()
            val q = searchQuery.text.toString()
            if (q.isNotEmpty()) scheduleSearch(q)
        }
        updateSearchModeButtonState()
        findViewById<View>(R.id.btn_search_history).setOnClickListener { showSearchHistory(it) }
        findViewById<View>(R.id.btn_search_prev).setOnClickListener { navigateMatch(-1) }
        findViewById<View>(R.id.btn_search_next).setOnClickListener { navigateMatch(1) }
        findViewById<View>(R.id.btn_search_toggle_replace).setOnClickListener { toggleReplaceRow() }
        findViewById<View>(R.id.btn_replace_one).setOnClickListener { replaceOne() }
        findViewById<View>(R.id.btn_replace_all).setOnClickListener { replaceAll() }

        setupCodeToolbar()

        syntaxHighlighter = SyntaxHighlighter(this)
        // The stored size is clamped, so a saved 40 becomes 30 and a saved 8 becomes 10.
        fontSizeSp = prefs.getInt("font_size", 16).coerceIn(MIN_FONT_SIZE_SP, MAX_FONT_SIZE_SP)
        applyFontSize()

        // Восстановление табов после смерти процесса/поворота экрана
        if (savedInstanceState != null && savedInstanceState.getInt("tab_count", 0) > 0) {
            // A bundle with tab_count above 0 rebuilds every tab; otherwise a single empty tab is
            // started.
            restoreTabs(savedInstanceState)
        } else {
            openNewTab()
            renderTabBar()
        }

        // Every change to the query, including clearSearch's setText(""), schedules a debounced
        // search.
        searchQuery.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                scheduleSearch(s.toString())
            }
        })

        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                // Only the outermost change resets the line-break counters. Changes made from
                // inside onTextChanged raise textChangeDepth and add to the same totals, and
                // afterTextChanged applies them once the depth is back at 0.
                if (textChangeDepth == 0) {
                    pendingRemovedLineBreaks = 0
                    pendingInsertedLineBreaks = 0
                }
                textChangeDepth++
                if (count > 0 && s != null) {
                    // Line breaks inside the range about to be replaced, counted here while they
                    // still exist.
                    pendingRemovedLineBreaks += countLineBreaks(s, start, start + count)
                }
                // Undo and redo replay still update the line-break counters above, but nothing is
                // recorded for them.
                if (undoRedoManager.isUndoRedoing) return
                // Во время автоматической правки только запоминаем удалённый фрагмент — он станет
                // поправкой к undo-записи внешней правки.
                if (isAutoFormatting) {
                    nestedRemoved = if (count > 0 && s != null) s.subSequence(start, start + count).toString() else ""
                    return
                }
                // Lets the undo manager capture the text about to be removed; onTextChanged reads
                // it back as pendingRemoved.
                undoRedoManager.beforeChange(s, start, count)
                // Example: backspace over "(" gives count=1 and after=0, so "(" is kept for
                // tryDeletePair.
                pendingDeletedChar = if (count == 1 && after == 0 && s != null) s[start] else null
                // Example: selecting "abc" and typing "(" gives count=3 and after=1, so "abc" is
                // kept for tryWrapSelection.
                pendingSelected = if (count > 0 && after == 1 && s != null) s.subSequence(start, start + count) else null
            }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (count > 0 && s != null) {
                    // Line breaks added by this change, counted in the new text.
                    pendingInsertedLineBreaks += countLineBreaks(s, start, start + count)
                }
                if (undoRedoManager.isUndoRedoing) return // undo/redo already had its record, don't add a new one
                if (s == null) return

                if (isAutoFormatting) {
                    // Вложенная правка от автоформатирования: копим её как поправку к внешней записи.
                    val inserted = if (count > 0) s.subSequence(start, start + count).toString() else ""
                    // The nested change becomes an Amendment made of its start, the text it
                    // removed (stored in beforeTextChanged) and the text it inserted.
                    pendingAmendments.add(UndoRedoManager.Amendment(start, nestedRemoved, inserted))
                    nestedRemoved = ""
                    return
                }

                // Removed text captured by beforeChange for this same change.
                val pendingRemoved = undoRedoManager.pendingRemoved
                val inserted = if (count > 0) s.subSequence(start, start + count).toString() else ""
                // Авто-обработка срабатывает только на одиночный набранный или удалённый символ.
                if (!isAutoClosing) {
                    // Only one inserted character counts as typing, so pastes and multi-character
                    // inserts never trigger auto-format. The start < s.length check keeps s[start]
                    // in range.
                    if (count == 1 && start < s.length) {
                        val ch = s[start]
                        // Both flags are raised before a helper edits the text. Its own edits
                        // re-enter the watcher as amendments, and they cannot trigger a second
                        // round of auto-formatting.
                        isAutoClosing = true
                        isAutoFormatting = true
                        try {
                            when {
                                // A typed ">" may close a tag, but only in HTML, XML and PHP.
                                ch == '>' && autoCloseTagsEnabled && isTagLanguage(currentLanguage) ->
                                    autoFormatHelper.tryAutoCloseTag(editText.text!!, start)
                                // On a new line, the helper first tries to expand a bracket pair;
                                // only if that does not apply does it fall back to plain
                                // auto-indent.
                                ch == '\n' && autoIndentEnabled ->
                                    if (!autoFormatHelper.tryExpandPair(editText.text!!, start, currentLanguage)) {
                                        autoFormatHelper.tryAutoIndent(editText.text!!, start, currentLanguage)
                                    }
                                autoPairsEnabled &&
                                    (ch in AutoFormatHelper.OPENING_CHARS || ch in AutoFormatHelper.CLOSING_CHARS) ->
                                    handleAutoPairChar(ch, start)
                            }
                        } finally {
                            isAutoFormatting = false
                            isAutoClosing = false
                        }
                    } else if (count == 0 && before == 1) {
                        val deletedChar = pendingDeletedChar
                        if (autoPairsEnabled && deletedChar != null) {
                            isAutoClosing = true
                            isAutoFormatting = true
                            try {
                                autoFormatHelper.tryDeletePair(editText.text!!, deletedChar, start)
                            } finally {
                                isAutoFormatting = false
                                isAutoClosing = false
                            }
                        }
                    }
                }
                // Поправки от автоматических правок прикрепляются к undo-записи этой правки.
                val amendments = pendingAmendments.toList()
                // With no amendments both cursor values are passed as null. Otherwise cursorAfter
                // is the caret after the helpers have run, with -1 raised to 0.
                val cursorAfter = if (amendments.isNotEmpty()) editText.selectionStart.coerceAtLeast(0) else null
                // cursorBefore is derived from start and the length of the removed text. For a
                // deletion, the net number of characters the amendments removed (removed length
                // minus inserted length) is added as well.
                val cursorBefore = if (amendments.isNotEmpty()) {
                    if (inserted.isEmpty()) {
                        // При удалении учитываем итоговый сдвиг от вложенных правок.
                        start + pendingRemoved.length +
                            amendments.sumOf { it.removed.length - it.inserted.length }
                    } else pendingRemoved.length + start
                } else null
                // One undo record holds the user's change together with every helper edit it
                // caused, so a single undo reverts both.
                undoRedoManager.recordWithAmendments(
                    start, pendingRemoved, inserted,
                    amendments,
                    cursorAfter,
                    cursorBefore
                )
                // Per-change scratch state is reset after recording, so the next change starts
                // clean.
                pendingAmendments.clear()
                nestedRemoved = ""
                pendingSelected = null
                pendingDeletedChar = null
            }
            override fun afterTextChanged(s: Editable?) {
                // Paired with the increment in beforeTextChanged; the depth reaches 0 only when
                // the outermost change ends.
                textChangeDepth--
                if (textChangeDepth == 0 && s != null) {
                    // Uses the line-break totals gathered by both earlier callbacks, including
                    // those from nested helper edits.
                    updateCachedLineCount(s, pendingRemovedLineBreaks, pendingInsertedLineBreaks)
                }
                // Any edit makes the previous search results point at stale offsets
                searchResultsValid = false
                // Undo or redo replay and guarded edits do not set the flag. The tab strip is
                // rebuilt only when the tab first becomes modified, not on every keystroke.
                if (!undoRedoManager.isUndoRedoing && !isAutoClosing && !tab.isModified) {
                    tab.isModified = true
                    renderTabBar()
                }
                // Each edit refreshes the gutter at once, while the status bar and highlighting
                // are debounced.
                updateLineNumbers()
                scheduleStatusBarUpdate()
                // Re-highlight (debounced)
                scheduleSyntaxHighlight()
                // While the search bar is open, re-run the search on the edited text.
                if (searchBar.visibility == View.VISIBLE) scheduleSearch(searchQuery.text.toString())
            }
        })

        // Refresh status bar when focus changes or caret is tapped
        editText.onFocusChangeListener = View.OnFocusChangeListener { _, _ ->
            updateStatusBar()
            // The editor is redrawn as well as the status bar being refreshed.
            editText.invalidate()
        }
        editText.setOnClickListener {
            updateStatusBar()
            editText.invalidate()
        }

        editText.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                // Returning true consumes the Done action after the keyboard has been hidden.
                hideKeyboard()
                true
            } else false
        }

        updateLineNumbers()
        updateStatusBar()

        // The launch intent is handled after the initial tab exists, so a file opened from another
        // app is read into a tab of its own.
        handleIncomingIntent(intent)
        tryProceedPaymentIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIncomingIntent(intent)
        tryProceedPaymentIntent(intent)
    }

    /**
     * Accepts VIEW, EDIT and SEND. The uri comes from the intent data, or for SEND from
     * EXTRA_STREAM; any other action is ignored.
     */
    private fun handleIncomingIntent(intent: Intent?) {
        val action = intent?.action ?: return
        if (action != Intent.ACTION_VIEW &&
            action != Intent.ACTION_EDIT &&
            action != Intent.ACTION_SEND
        ) return

        val uri = when {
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

        // Only content: and file: uris are read; other schemes fall through without effect.
        if (uri != null && (uri.scheme == "content" || uri.scheme == "file")) {
            takePersistablePermission(uri)
            recentFilesRepository.addToRecent(uri, getFileName(uri))
            readAndDisplayFile(uri)
            // Clearing the action makes any later call with this same Intent object return early
            // at the action check.
            intent.action = null
        }
    }

    override fun onPause() {
        super.onPause()
        // The editor text goes into the current tab first, so that tab's latest edits are part of
        // the autosave snapshot.
        saveCurrentTabState()

        // Save on background only for modified, file-backed tabs.
        val modifiedTabs = tabManager.allTabs().filter { tab ->
            tab.isModified && tab.uri != null
        }
        // Pairs of uri and text are copied now on the main thread; only the write runs on
        // autoSaveScope. Untitled tabs have no uri and are left out.
        val tabsToSave = modifiedTabs.map { tab ->
            tab.uri!! to tab.text
        }

        if (tabsToSave.isNotEmpty()) {
            autoSaveScope.launch {
                saveTabs(tabsToSave, this@MainActivity)
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Sync the in-memory text of the current tab before snapshot.
        saveCurrentTabState()

        val tabCount = tabManager.tabCount
        outState.putInt("tab_count", tabCount)
        outState.putInt("current_tab_index", tabManager.currentIndex)

        // Save at most 300,000 characters of tab text in total; keep the active tab first.
        var remainingSize = MAX_SAVED_STATE_TEXT_CHARS

        // This is a stable sort by priority: current tab 0, untitled tabs 1, file-backed tabs 2.
        // Keys still use the original index, so restoreTabs rebuilds the tabs in their original
        // order. Example: tabs [a.txt, untitled, b.txt] with b.txt current are written in the
        // order 2, 1, 0.
        val tabs = (0 until tabCount).mapNotNull { i ->
            tabManager.getTab(i)?.let { i to it }
        }.sortedWith(compareBy { (_, tab) ->
            when {
                tab === tabManager.currentTab -> 0
                tab.uri == null -> 1
                else -> 2
            }
        })

        // Save tab state in this priority order: current -> unsaved -> named.
        for ((index, tab) in tabs) {
            outState.putString("tab_${index}_uri", tab.uri?.toString())
            outState.putString("tab_${index}_name", tab.fileName)

            // The budget is checked per tab, so a large tab can be skipped while a later, smaller
            // one still fits. Example: budget 300,000 and current tab 250,000 characters; an
            // untitled tab of 60,000 is skipped, and a file tab of 40,000 is saved.
            val shouldSaveText = tab.text.length <= remainingSize
            if (shouldSaveText) {
                outState.putString("tab_${index}_text", tab.text)
                remainingSize -= tab.text.length
            }
            // restoreTabs checks whether the text key exists; a tab with no text but with a uri is
            // reread from disk.
            outState.putBoolean("tab_${index}_text_saved", shouldSaveText)

            // Save short metadata for cheap UI restoration.
            outState.putInt("tab_${index}_language", tab.language.ordinal)
            // The name is stored next to the ordinal. restoreTabs matches by name first and falls
            // back to the ordinal only when the name is missing or unknown.
            outState.putString("tab_${index}_language_name", tab.language.name)
            outState.putString("tab_${index}_language_override", tab.languageOverride?.name)
            outState.putInt("tab_${index}_cursor", tab.cursorPosition)
            outState.putBoolean("tab_${index}_modified", tab.isModified)
            // Bookmarks are flattened to an IntArray for the bundle; restoreTabs turns them back
            // into a mutable set.
            outState.putIntArray("tab_${index}_bookmarks", tab.bookmarks.toIntArray())
        }
    }

    override fun onDestroy() {
        HtmlPreviewContentSource.detach(this)
        // Coroutines in lifecycleScope end with the lifecycle. The two UI jobs are also cancelled
        // explicitly, and autoSaveScope, which has no lifecycle, is cancelled here.
        highlightJob?.cancel()
        searchJob?.cancel()
        autoSaveScope.cancel()
        billingHelper.disconnect()
        super.onDestroy()
    }

    /**
     * Builds the strip in this order: undo, redo, divider, symbol buttons, divider, line actions.
     */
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
                    // The Tab button inserts four spaces instead of a tab character.
                    val insertText = if (display == "Tab") "    " else insert

                    // No caret, with selectionStart at -1, for example before the editor gains
                    // focus, means nothing is inserted.
                    if (editable == null || start < 0) return@setOnClickListener

                    // The insert goes through the text watcher like typing. A one-character symbol
                    // typed over a selection, such as "(" over "abc", gives count>0 and after=1,
                    // so the watcher wraps the selection. The four-space Tab insert is never
                    // auto-formatted.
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
            // Resolves the theme's borderless ripple, so icon buttons show touch feedback without
            // a box.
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

    /**
     * A thin vertical separator sized in dp: 1 x 24 with 8 on each side. Example: density 2.75
     * gives 2 x 66 px and 22 px margins after truncation.
     */
    private fun addToolbarDivider() {
        val divider = View(this).apply {
            val density = resources.displayMetrics.density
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
            // The icon and title show the theme a tap will switch to, not the current one.
            setIcon(if (isDarkMode) R.drawable.ic_light else R.drawable.ic_dark)
            title = getString(if (isDarkMode) R.string.light_theme else R.string.dark_theme)
        }
        return true
    }

    /**
     * Runs after each invalidateOptionsMenu call and brings checks and visibility in line with the
     * current tab and settings.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val currentOverride = tab.languageOverride
        val langIds = listOf(
            R.id.syntax_auto, R.id.syntax_none, R.id.syntax_html, R.id.syntax_css,
            R.id.syntax_js, R.id.syntax_php, R.id.syntax_json, R.id.syntax_xml,
            R.id.syntax_csv, R.id.syntax_markdown, R.id.syntax_sql,
            R.id.syntax_python, R.id.syntax_yaml
        )
        // Every language item is unchecked first, so exactly one item ends up checked below.
        langIds.forEach { menu.findItem(it)?.isChecked = false }
        // An exhaustive when over Language: adding a new language constant will not compile until
        // a branch is added here and in the other Language switches.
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
        menu.findItem(R.id.action_word_wrap)?.isChecked = isWordWrap
        // The preview item is shown only when the effective language, whether detected or
        // overridden, is HTML.
        menu.findItem(R.id.action_html_preview)?.isVisible =
            currentLanguage == SyntaxHighlighter.Language.HTML
        return super.onPrepareOptionsMenu(menu)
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
            R.id.action_syntax -> {
                // Submenu header. It has no action of its own. The submenu (syntax_auto ... syntax_yaml)
                // items are routed below.
                true
            }
            R.id.action_auto_format -> {
                // Submenu header, same as above (auto_close_tags_item etc. is routed below).
                true
            }
            // Each auto-format toggle flips its flag, updates the check mark and persists the
            // value; onCreate reads it back on the next launch.
            R.id.auto_close_tags_item -> {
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
            // Auto (null) clears the override so the language is detected from the file name
            // again.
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
        val v = layoutInflater.inflate(R.layout.dialog_color_source, null)
        val d = com.google.android.material.dialog.MaterialAlertDialogBuilder(this)
            .setTitle(R.string.color_picker)
            .setView(v)
            .setNegativeButton(R.string.cancel, null)
            .create()
        // The chooser is dismissed before the picker or camera starts, so it does not remain
        // behind them when the result comes back.
        v.findViewById<View>(R.id.row_gallery).setOnClickListener {
            d.dismiss(); pickImageLauncher.launch("image/*")
        }
        v.findViewById<View>(R.id.row_camera).setOnClickListener {
            d.dismiss(); requestCameraAndPick()
        }
        d.show()
    }

    private fun requestCameraAndPick() {
        when {
            // If the camera permission has already been granted, the camera starts at once;
            // otherwise the permission result callback starts it.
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
        // A timestamped name gives each capture its own file in the cache directory.
        val file = File(cacheDir, "color_picker_${System.currentTimeMillis()}.jpg")
        // The authority must match a FileProvider the app declares as packageName.fileprovider;
        // FileProvider throws IllegalArgumentException when it cannot map the file.
        val uri = FileProvider.getUriForFile(this, "${packageName}.fileprovider", file)
        colorPickerUri = uri
        takePictureLauncher.launch(uri)
    }

    /**
     * Passes the gallery image or camera shot uri to ColorPickerActivity, with read permission granted.
     */
    private fun launchColorPicker(uri: Uri) {
        val intent = Intent(this, ColorPickerActivity::class.java).apply {
            data = uri
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        colorPickerLauncher.launch(intent)
    }

    /**
     * Cleans up the shot temporary file in cache (after ColorPickerActivity result received).
     * Gallery uris belong to picker, not controlled here.
     */
    private fun cleanupColorPickerFile() {
        // Deletion through the content resolver is tried first; if that throws, it falls back to
        // deleting the uri's path as a plain file.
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
        // With no caret (-1), the colour is inserted at offset 0.
        val start = editText.selectionStart.coerceAtLeast(0)
        isAutoClosing = true
        editText.text?.insert(start, hex)
        isAutoClosing = false
        // The tab is marked modified explicitly, because the guard also stops afterTextChanged
        // from doing it.
        markCurrentTabModified()
        Toast.makeText(this, getString(R.string.color_inserted, hex), Toast.LENGTH_SHORT).show()
    }

    private fun markCurrentTabModified() {
        if (!tab.isModified) { tab.isModified = true; renderTabBar() }
    }

    private fun setLanguageOverride(lang: SyntaxHighlighter.Language?) {
        // Every step below reads currentLanguage, which now returns the new override, so the
        // override must be set first.
        tab.languageOverride = lang
        updateEditorFlags()
        scheduleSyntaxHighlight()
        renderTabBar()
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
        // These three languages also turn on tag highlighting in updateEditorFlags.
        return language == SyntaxHighlighter.Language.HTML || language == SyntaxHighlighter.Language.XML ||
                language == SyntaxHighlighter.Language.PHP
    }

    /**
     * Applies the flags that depend on the current language to the editor: tag highlighting
     * (currently: HTML/XML/PHP).
     */
    private fun updateEditorFlags() {
        editText.tagHighlightEnabled = currentLanguage in setOf(
            SyntaxHighlighter.Language.HTML,
            SyntaxHighlighter.Language.XML,
            SyntaxHighlighter.Language.PHP
        )
    }

    // ==================== Smart auto-pair / auto-wrap ====================
    /**
     * Applies the auto-pair/auto-wrap behaviour for a single newly typed character: skips over
     * an existing closing char, wraps a pending selection, or inserts the matching closing char.
     */
    private fun handleAutoPairChar(ch: Char, start: Int) {
        val editable = editText.text ?: return

        // A typed closing character may be absorbed by trySkipOver. When that returns true, no
        // pairing or wrapping is attempted.
        if (ch in AutoFormatHelper.CLOSING_CHARS && autoFormatHelper.trySkipOver(editable, start, ch)) {
            return
        }

        if (ch in AutoFormatHelper.OPENING_CHARS) {
            // pendingSelected is set only when one character replaced a selection, so a non-null
            // value means wrapping rather than pairing.
            val selected = pendingSelected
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
        insetsController.isAppearanceLightStatusBars = !isDarkMode
        insetsController.isAppearanceLightNavigationBars = !isDarkMode
    }

    private fun toggleTheme() {
        // apply() updates the in-memory preferences at once, so the recreated activity reads the
        // new value in onCreate.
        isDarkMode = !isDarkMode
        getSharedPreferences("settings", MODE_PRIVATE).edit()
            .putBoolean("dark_mode", isDarkMode).apply()
        AppCompatDelegate.setDefaultNightMode(
            if (isDarkMode) AppCompatDelegate.MODE_NIGHT_YES else AppCompatDelegate.MODE_NIGHT_NO
        )
        // recreate() destroys and rebuilds the activity; onSaveInstanceState carries the tabs
        // across, and restoreTabs puts them back.
        recreate()
    }

    private fun hideKeyboard() {
        // The focused view's window token is used, or the editor's when nothing has focus.
        val view = currentFocus ?: editText
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
        editText.clearFocus()
    }

    // ==================== Tab Management ====================
    private fun restoreTabs(savedState: Bundle) {
        val tabCount = savedState.getInt("tab_count", 0)
        val currentIndex = savedState.getInt("current_tab_index", 0)
        for (i in 0 until tabCount) {
            val uriStr = savedState.getString("tab_${i}_uri")
            val uri = uriStr?.let { Uri.parse(it) }
            // A tab stored without a name falls back to the untitled label.
            val fileName = savedState.getString("tab_${i}_name", getString(R.string.untitled_tab))
            val text = savedState.getString("tab_${i}_text")
            val langOrdinal = savedState.getInt("tab_${i}_language", 0)
            val langName = savedState.getString("tab_${i}_language_name")
            // Lookup by name first, then by ordinal, and NONE when the ordinal is out of range.
            val language = langName?.let { n -> SyntaxHighlighter.Language.values().find { it.name == n } }
                ?: SyntaxHighlighter.Language.values().getOrElse(langOrdinal) { SyntaxHighlighter.Language.NONE }
            val cursor = savedState.getInt("tab_${i}_cursor", 0)
            val isModified = savedState.getBoolean("tab_${i}_modified", false)
            val bookmarksArr = savedState.getIntArray("tab_${i}_bookmarks")
            val bookmarks = bookmarksArr?.toMutableSet() ?: mutableSetOf()
            val overrideName = savedState.getString("tab_${i}_language_override")
            // An unknown override name becomes null, which means detection from the file name.
            val overrideLang = overrideName?.let { n ->
                SyntaxHighlighter.Language.values().find { it.name == n }
            }
            val tab = TabManager.Tab(
                uri = uri,
                fileName = fileName,
                text = text ?: "",
                language = language,
                bookmarks = bookmarks,
                cursorPosition = cursor,
                isModified = isModified,
                languageOverride = overrideLang
            )
            // select is true only for the tab whose index was current when the state was saved.
            tabManager.addTab(tab, select = i == currentIndex)
            // No saved text for a tab backed by a file: load its content from disk.
            if (text == null && uri != null) {
                // The tab is added first with empty text; the asynchronous reread fills it later
                // only if it is still empty.
                reloadTabFromDisk(tab)
            }
        }
        // Loaded once, after all tabs are added, so the editor shows the selected tab.
        if (tabManager.tabCount > 0) { loadTabIntoEditor() }
        renderTabBar()
    }

    private fun openNewTab() {
        // The outgoing tab keeps the editor's text before the new, empty tab takes over the
        // editor.
        if (tabManager.tabCount > 0) { saveCurrentTabState() }
        val tab = TabManager.Tab(uri = null, fileName = getString(R.string.untitled_tab))
        tabManager.addTab(tab)
        loadTabIntoEditor()
        renderTabBar()
    }

    private fun switchTab(index: Int) {
        // Switching to the tab already shown does nothing, including the crossfade.
        if (index == tabManager.currentIndex) { return }
        // Must run before switchTo, so the editor text is stored in the outgoing tab rather than
        // the incoming one.
        saveCurrentTabState()
        tabManager.switchTo(index)
        renderTabBar()
        // Short crossfade: the old content fades out (~90ms) -> at the alpha=0 point (end action)
        // the new tab is loaded into the editor and fades in (~120ms).
        val overlay = listOf<View>(scrollView, lineNumbers)
        // A cancelled fade-out never runs its end action, so a quick second switch leads to just
        // one loadTabIntoEditor, after the last fade-out.
        overlay.forEach { it.animate().cancel() }
        lineNumbers.animate().alpha(0f).setDuration(90)
        scrollView.animate().alpha(0f).setDuration(90).withEndAction {
            loadTabIntoEditor()
            overlay.forEach { it.animate().alpha(1f).setDuration(120).start() }
        }.start()
    }

    private fun closeTab(index: Int) {
        val tab = tabManager.getTab(index) ?: return
        // A modified tab is closed only after confirmation; the dialog's positive button performs
        // the close.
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
        // Whether the closed tab was current is read before closeTab changes the indices.
        val wasCurrent = index == tabManager.currentIndex
        tabManager.closeTab(index)
        // Closing the last tab adds a fresh untitled tab, so the tab getter never finds an empty
        // manager.
        if (tabManager.tabCount == 0) {
            tabManager.addTab(TabManager.Tab(uri = null, fileName = getString(R.string.untitled_tab)))
            loadTabIntoEditor()
        } else if (wasCurrent) {
            loadTabIntoEditor()
        }
        renderTabBar()
    }

    internal fun saveCurrentTabState() {
        val tab = tabManager.currentTab ?: return
        tab.text = editText.text.toString()
        // A selectionStart of -1, meaning no caret, is stored as 0.
        tab.cursorPosition = editText.selectionStart.coerceAtLeast(0)
    }

    internal fun loadTabIntoEditor() {
        val tab = tabManager.currentTab ?: return
        // The text is set inside withoutRecording. The selection is clamped, because setSelection
        // throws on an offset past the end of the text.
        undoRedoManager.withoutRecording {
            editText.setText(tab.text)
            editText.setSelection(tab.cursorPosition.coerceIn(0, tab.text.length))
        }
        // Search state is reset because its offsets refer to the previous tab's text; this also
        // empties the query field and resets the mode.
        clearSearch()
        applyWordWrap()
        updateStatusBar()
        invalidateOptionsMenu()
        updateEditorFlags()
        scheduleSyntaxHighlight()
    }

    /**
     * js always gets black text, and extensions outside the listed set always get white. For md,
     * markdown, sql, py, yaml and yml the colour follows perceived luminance. Example: background
     * (255, 200, 0) gives (76.2 + 117.4 + 0) / 255 ≈ 0.76 > 0.5, so black.
     */
    internal fun badgeTextColor(extension: String, backgroundColor: Int): Int {
        if (extension == "js") return Color.BLACK
        if (extension !in setOf("md", "markdown", "sql", "py", "yaml", "yml")) return Color.WHITE
        val luminance = (0.299f * Color.red(backgroundColor) +
            0.587f * Color.green(backgroundColor) +
            0.114f * Color.blue(backgroundColor)) / 255f
        return if (luminance > 0.5f) Color.BLACK else Color.WHITE
    }

    internal fun renderTabBar() {
        val tabBar = findViewById<LinearLayout>(R.id.tab_bar)
        // The strip is rebuilt from scratch each time. Click listeners capture the position i, so
        // it has to be redrawn after every add or close to keep indices correct.
        tabBar.removeAllViews()
        for (i in 0 until tabManager.tabCount) {
            val tab = tabManager.getTab(i) ?: continue
            val tabView = layoutInflater.inflate(R.layout.tab_item, tabBar, false)
            val titleView = tabView.findViewById<TextView>(R.id.tab_title)
            titleView.text = tab.title
            val badgeView = tabView.findViewById<TextView>(R.id.tab_badge)
            val ext = tab.fileName.substringAfterLast('.', "").lowercase()
            // A badge appears for extensions of up to five characters, plus "markdown" (eight).
            // Example: "x.markdown" gets "MARKDOWN", "x.backup1" gets none.
            if (ext.isNotEmpty() && (ext.length <= 5 || ext == "markdown")) {
                badgeView.text = ext.uppercase()
                badgeView.visibility = View.VISIBLE
                // The badge colour comes from the same repository colour that the status bar uses
                // for the language.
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
        // Both read and write grants are requested, so takePersistablePermission can later keep
        // both.
        intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        openFileLauncher.launch(intent)
    }

    private fun save() {
        // A file-backed tab is written in place. An untitled tab goes through the create-document
        // picker, which suggests the name new.txt.
        if (currentUri != null) {
            saveToFile(currentUri!!)
            return
        }
        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.type = "*/*"
        intent.putExtra(Intent.EXTRA_TITLE, "new.txt")
        createFileLauncher.launch(intent)
    }

    private fun setupSelectionActionMode() {
        val baseCallback = editText.customSelectionActionModeCallback
        // The original callback is passed in so SelectionActionModeCallback can wrap it.
        editText.customSelectionActionModeCallback = SelectionActionModeCallback(baseCallback, this)
    }

    internal fun addDefaultSelectionItems(menu: Menu) {
        // Each standard item is added only if missing, so the call is harmless on a menu that
        // already has them; orders 10 to 40 keep them first.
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

    internal fun addSelectionItems(menu: Menu) {
        // Same add-if-missing pattern; repeated menu preparation does not duplicate these items.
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

    internal fun openSearchForSelection(text: String) {
        val density = resources.displayMetrics.density
        searchBar.animate().cancel()
        // The show animation runs only if the bar is hidden. Unlike toggleSearch, the search mode
        // is not reset here.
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
        // setText fires the query watcher, which schedules the search for the selected text.
        searchQuery.setText(text)
        searchQuery.setSelection(text.length)
        searchQuery.requestFocus()
    }

    internal fun searchSelectionOnWeb(text: String) {
        val template = getString(R.string.web_search_url)
        // When buildWebSearchUrl returns null, nothing is opened.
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
            // The query is read before the fade starts, because clearSearch in the end action
            // empties the field.
            val currentQuery = searchQuery.text.toString()
            searchBar.animate()
                .alpha(0f)
                .translationY(hideOffsetPx)
                .setDuration(150)
                .withEndAction {
                    searchBar.visibility = View.GONE
                    // Alpha and offset are reset after hiding, so the next show starts from known
                    // values.
                    searchBar.alpha = 1f
                    searchBar.translationY = 0f
                    searchHistoryRepository.add(currentQuery)
                    clearSearch()
                }
                .start()
        } else {
            // Opening the bar always starts in NORMAL mode with no stored error.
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
            // Each history item uses its list index as both id and order; the click handler looks
            // the query back up by that id.
            history.forEachIndexed { index, query ->
                menu.add(Menu.NONE, index, index, query)
            }
            // Order size + 1 places the clear item after every query.
            menu.add(Menu.NONE, SEARCH_HISTORY_CLEAR_ID, history.size + 1, R.string.clear_search_history)

            setOnMenuItemClickListener { item ->
                if (item.itemId == SEARCH_HISTORY_CLEAR_ID) {
                    searchHistoryRepository.clear()
                    Toast.makeText(this@MainActivity, R.string.history_cleared, Toast.LENGTH_SHORT).show()
                } else {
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
        if (text.isNotEmpty()) {
            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            clipboard.setPrimaryClip(ClipData.newPlainText("text", text))
            Toast.makeText(this, R.string.copied, Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(this, R.string.nothing_to_copy, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Marker exception; both read paths catch it and show the file-too-large message instead of
     * the generic error.
     */
    private class FileTooLargeException : Exception()

    /**
     * Read selected file.
     * Switches to existing tab if the file is already open.
     */
    private fun readAndDisplayFile(uri: Uri) {
        // If already open in tab, switch to that tab
        val existingTab = tabManager.findTabByUri(uri)
        /**
         * A uri already open in a tab switches to that tab instead of reading it a second time.
         */
        if (existingTab >= 0) {
            switchTab(existingTab)
            return
        }
        
        // Cancel any in-flight read so the latest selection is the one that renders
        fileReadJob?.cancel()
        fileReadJob = lifecycleScope.launch {
            try {
                // FileTooLargeException can come from the size pre-check or in the middle of
                // reading; both reach the catch below.
                val content = withContext(Dispatchers.IO) {
                    readFileContent(uri)
                }
                
                val fileName = withContext(Dispatchers.IO) {
                    getFileName(uri)
                }
                
                // The language is detected from the resolved display name, not from the uri.
                val detectedLanguage = syntaxHighlighter.detectLanguage(fileName)
                
                withContext(Dispatchers.Main) {
                    addFileTab(this@MainActivity, uri, fileName, content, detectedLanguage)
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown, so a read replaced by a newer one ends quietly without
                // an error toast.
                throw e
            } catch (e: Exception) {
                if (e is FileTooLargeException) {
                    Toast.makeText(this@MainActivity, R.string.file_too_large, Toast.LENGTH_LONG).show()
                } else {
                    Toast.makeText(this@MainActivity, getString(R.string.error_reading_file, e.message), Toast.LENGTH_LONG).show()
                }
            }
        }
    }
  
    /**
     * Read file using ContentResolver.
     * Rejects files over 20 MB to avoid OOM on very large files.
     * Must be called from background thread (Dispatchers.IO).
     */
    internal suspend fun readFileContent(uri: Uri): String {
        // The size comes from OpenableColumns.SIZE. It is -1 when the query, the column or the
        // value is missing, which skips the pre-check.
        val size = contentResolver.query(uri, null, null, null, null)?.use { cursor ->
            val index = cursor.getColumnIndex(OpenableColumns.SIZE)
            if (index >= 0 && cursor.moveToFirst() && !cursor.isNull(index)) cursor.getLong(index) else -1L
        } ?: -1L

        // Fast pre-check avoids even creating a stream for obviously-too-large files
        if (size > MAX_OPEN_FILE_BYTES) throw FileTooLargeException()

        // A null stream becomes IllegalStateException with a localized message, which the callers'
        // generic branch shows.
        return contentResolver.openInputStream(uri)?.use { inputStream ->
            // Count bytes as they're actually read — the only reliable check when the file
            // provider does not report a size.
            val limited = LimitedInputStream(inputStream, MAX_OPEN_FILE_BYTES)
            // Decoded as UTF-8. readText pulls the whole stream through the reader, and
            // LimitedInputStream throws during this as soon as the byte count passes the limit.
            BufferedReader(InputStreamReader(limited, Charsets.UTF_8), 8192).readText()
        } ?: throw IllegalStateException(getString(R.string.stream_unavailable))
    }
  
    /**
     * Re-read an open tab's content from disk.
     * Only fills in empty tabs, and only when the user hasn't started typing.
     */
    private fun reloadTabFromDisk(tab: TabManager.Tab) {
        // Tabs without a uri have nothing to reread.
        val uri = tab.uri ?: return
        lifecycleScope.launch {
            try {
                val content = withContext(Dispatchers.IO) {
                    readFileContent(uri)
                }
                // Tab may have been closed while the read was in flight
                if (tabManager.allTabs().none { it === tab }) return@launch
                
                // The content is applied only while the tab is still empty and, when it is the
                // visible tab, the editor is empty too, so text the user has already typed is
                // never overwritten.
                if (tab.text.isEmpty() &&
                    !(tabManager.currentTab === tab && editText.text?.isNotEmpty() == true)) {
                    tab.text = content
                    // Only the visible tab needs the editor reloaded; a background tab just keeps
                    // the new text.
                    if (tabManager.currentTab === tab) loadTabIntoEditor()
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (e is FileTooLargeException) {
                    Toast.makeText(this@MainActivity, R.string.file_too_large, Toast.LENGTH_LONG).show()
                } else {
                    Toast.makeText(this@MainActivity, getString(R.string.error_reading_file, e.message), Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Save file using ContentResolver with "wt" mode (truncate + write).
     * "wt" explicitly truncates existing content before writing,
     * preventing corruption when the new text is shorter than the original.
     */
    private fun saveToFile(uri: Uri) {
        // Snapshot the text now: the write runs on a background dispatcher while the user
        // can keep typing.
        val content = editText.text.toString()
        // The write runs on IO; the tab's uri and saved state are updated on the main thread only
        // after it succeeds.
        lifecycleScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    saveToFile(this@MainActivity, uri, content)
                }
                currentUri = uri
                tab.isModified = false
                // Redraws the strip so the tab title reflects the cleared modified flag.
                renderTabBar()
                Toast.makeText(this@MainActivity, R.string.saved, Toast.LENGTH_SHORT).show()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Toast.makeText(this@MainActivity, getString(R.string.error_writing_file, e.message), Toast.LENGTH_LONG).show()
            }
        }
    }
  
    /**
     * Debounced search.
     * Delays execution by 200ms to avoid lag on every keystroke.
     */
    private fun scheduleSearch(query: String) {
        searchJob?.cancel()
        
        // The mode is captured when the search is scheduled, while the text is read after the 200
        // ms delay.
        val mode = searchMode
        
        // Whether the search box had focus when the search was scheduled
        val searchBarFocused = searchQuery.hasFocus()
        
        // The previous job was cancelled above, so only the last query typed within the window is
        // searched.
        searchJob = lifecycleScope.launch {
            delay(200)
            
            // Re-read the editor text after the debounce window so results reflect what
            // the user has typed by the time we search, not what was typed when the job
            // was scheduled.
            val content = editText.text.toString()
            
            // Heavy work stays off the main thread
            val results = withContext(Dispatchers.Default) {
                // The search runs on Default with the captured text and mode; applySearchResults
                // receives the same text, so offsets match what was searched.
                runDetailedSearch(query, content, mode)
            }
            
            withContext(Dispatchers.Main) {
                applySearchResults(content, query, mode, results, searchBarFocused)
            }
        }
    }

    fun keepSearchQueryEditable(hadFocus: Boolean) {
        val selectionStart = searchQuery.selectionStart
        val selectionEnd = searchQuery.selectionEnd
        // The field is enabled and made focusable again in every case. Focus and selection are
        // restored only if it had focus when the search was scheduled and focus has not moved to
        // another view.
        searchQuery.isEnabled = true
        searchQuery.isFocusable = true
        searchQuery.isFocusableInTouchMode = true
        if (!hadFocus) {
            return
        }
        if (!searchQuery.hasFocus() && currentFocus != null) {
            return
        }
        searchQuery.requestFocus()
        val maxPos = searchQuery.text.length
        // The old selection is clamped to the current length. Example: 5..5 with a text now 3
        // characters long becomes 3..3.
        searchQuery.setSelection(
            selectionStart.coerceIn(0, maxPos),
            selectionEnd.coerceIn(0, maxPos)
        )
    }

    private fun navigateMatch(direction: Int) {
        if (!searchResultsValid) {
            return
        }
        // A null result from navigate means there is no match to move to; spans and scroll stay as
        // they are.
        searchManager.navigate(direction) ?: return
        applySearchSpans()
        scrollToCurrentMatch()
    }

    fun scrollToCurrentMatch() {
        // A negative position means there is no current match, so neither the scroll nor the
        // counter changes.
        val pos = searchManager.currentPosition()
        if (pos < 0) {
            return
        }
        // Scrolling needs a layout; before the first layout pass only the counter is updated.
        editText.layout?.let { layout ->
            val line = layout.getLineForOffset(pos)
            val y = layout.getLineTop(line)
            scrollView.smoothScrollTo(0, y)
        }
        // 1-based index of the current match out of all matches
        searchCounter.text = getString(R.string.search_count, searchManager.currentMatchIndex + 1, searchManager.resultCount())
    }

    /**
     * Removes every search span, then draws up to 499 other matches in list order and the current
     * match last, so at most 500 spans exist.
     */
    fun applySearchSpans() {
        val spannable = editText.text ?: return

        // wipe all search spans
        spannable.getSpans(0, spannable.length, SearchHighlightSpan::class.java).forEach {
            spannable.removeSpan(it)
        }

        if (!searchManager.hasResults()) {
            return
        }

        val colorAll = getColor(R.color.search_match_all)
        val colorCurrent = getColor(R.color.search_match_current)
        val limit = maxSearchSpans - 1 // one slot is kept for the current match
        var drawn = 0

        for ((idx, pos) in searchManager.matchPositions.withIndex()) {
            if (idx == searchManager.currentMatchIndex) {
                continue
            }
            if (drawn >= limit) {
                break
            }
            val end = pos + searchManager.matchLengthAt(idx)
            // Ranges that no longer fit the text, such as offsets left from an older text, are
            // skipped instead of passed to setSpan, which would throw.
            if (pos in 0 until spannable.length && end in 1..spannable.length && pos < end) {
                spannable.setSpan(SearchHighlightSpan(colorAll), pos, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                drawn++
            }
        }

        // the current match is always highlighted
        val curPos = searchManager.currentPosition()
        val curEnd = curPos + searchManager.matchLengthAt(searchManager.currentMatchIndex)
        if (curPos in 0 until spannable.length && curEnd in 1..spannable.length && curPos < curEnd) {
            spannable.setSpan(SearchHighlightSpan(colorCurrent), curPos, curEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }

    fun clearSearchSpans() {
        val spannable = editText.text ?: return
        spannable.getSpans(0, spannable.length, SearchHighlightSpan::class.java).forEach {
            spannable.removeSpan(it)
        }
    }

    private fun clearSearch() {
        searchManager.clear()
        searchCounter.text = ""
        // This setText fires the query watcher, which schedules a search for the empty query.
        searchQuery.setText("")
        clearSearchSpans()
        searchResultsValid = false
        resetSearchMode()
    }

    // --- replace row ---

    private fun toggleReplaceRow() {
        replaceRow.visibility = if (replaceRow.visibility == View.VISIBLE) View.GONE else View.VISIBLE
    }

    // --- NORMAL / EXTENDED / REGEX mode switch ---

    private fun updateSearchModeButtonState() {
        // Button label and accessibility description change together for each of the three modes;
        // non-NORMAL modes are drawn bold in the accent colour.
        val (labelRes, descRes) = when (searchMode) {
            SearchManager.SearchMode.NORMAL -> R.string.search_mode_normal to R.string.search_mode_normal_desc
            SearchManager.SearchMode.EXTENDED -> R.string.search_mode_extended to R.string.search_mode_extended_desc
            SearchManager.SearchMode.REGEX -> R.string.search_mode_regex to R.string.search_mode_regex_desc
        }
        btnSearchMode.text = getString(labelRes)
        btnSearchMode.contentDescription = getString(descRes)
        if (searchMode == SearchManager.SearchMode.NORMAL) {
            btnSearchMode.setTextColor(searchModeButtonDefaultColor)
            btnSearchMode.setTypeface(btnSearchMode.typeface, Typeface.NORMAL)
        } else {
            btnSearchMode.setTextColor(getColor(R.color.accent))
            btnSearchMode.setTypeface(btnSearchMode.typeface, Typeface.BOLD)
        }
    }

    /** Resets the search mode and drops the cached result validity and the last invalid-search error. */
    private fun resetSearchMode() {
        // The mode goes back to NORMAL with no stored error, so a stale error does not outlive the
        // mode it belonged to.
        searchModeController.reset()
        searchResultsValid = false
        lastInvalidSearchError = null
        updateSearchModeButtonState()
    }

    // --- search history ---

    // Adds the last query to the search history unless its pattern or escape sequence is invalid.
    private fun recordCurrentSearchQuery() {
        // A query that failed to parse as a regex or escape sequence is left out of the history.
        if (searchManager.isInvalidPattern || searchManager.isInvalidEscape) {
            return
        }
        searchHistoryRepository.add(searchManager.lastQuery)
    }

    // --- replace ---

    private fun replaceOne() {
        // Replacing needs results computed for the current text; otherwise the stored offsets
        // could land in the wrong place.
        if (!searchResultsValid) {
            return
        }
        recordCurrentSearchQuery()
        val replacement = replaceQuery.text.toString()
        // The guard keeps the watcher from auto-formatting the replacement and from marking the
        // tab modified; the tab is marked explicitly below on success.
        isAutoClosing = true
        val replaced = searchManager.replaceOne(
            editText.text!!, replacement, editText.selectionStart
        )
        isAutoClosing = false
        if (!replaced) {
            return
        }
        // After replacing one, the search must be re-evaluated on the new text
        searchResultsValid = false
        clearSearchSpans()
        markCurrentTabModified()
        // The search reruns on the edited text, because every offset after the replacement has
        // shifted.
        scheduleSearch(searchManager.lastQuery)
    }

    private fun replaceAll() {
        if (!searchResultsValid) {
            return
        }
        val replacement = replaceQuery.text.toString()
        val query = searchManager.lastQuery
        // An empty stored query has no matches to replace.
        if (query.isEmpty()) {
            return
        }
        recordCurrentSearchQuery()
        val modeAtCall = searchMode
        // Snapshot the text for the background search; the actual edit is
        // only applied once we're back on the main thread.
        val text = editText.text.toString()

        lifecycleScope.launch {
            // Matching and replacing run on Default against the snapshot, so a large text does not
            // block the UI.
            val (updated, count) = withContext(Dispatchers.Default) {
                replaceAllMatches(this@MainActivity, text, replacement)
            }
            if (count == 0) {
                return@launch
            }
            // Drop the result if the text was edited in the meantime or the
            // search state changed (e.g. mode or query).
            if (editText.text.toString() != text ||
                searchQuery.text.toString() != query ||
                searchMode != modeAtCall) {
                return@launch
            }
            searchResultsValid = false
            clearSearchSpans()
            isAutoClosing = true
            // setText swaps in the whole result as one change while the guard keeps auto-format
            // out.
            editText.setText(updated)
            isAutoClosing = false
            markCurrentTabModified()
            Toast.makeText(this@MainActivity, getString(R.string.replaced, count), Toast.LENGTH_SHORT).show()
            // Indexes have shifted, re-search the new text
            scheduleSearch(query)
        }
    }

    // --- line editing helpers ---

    private fun duplicateLine() {
        // The guard keeps the watcher from auto-formatting the helper's edit at the caret line.
        isAutoClosing = true
        lineEditHelper.duplicateLine(editText.text!!, editText.selectionStart)
        isAutoClosing = false
        // The gutter is refreshed directly after the line edit.
        updateLineNumbers()
    }

    private fun deleteLine() {
        isAutoClosing = true
        lineEditHelper.deleteLine(editText.text!!, editText.selectionStart)
        isAutoClosing = false
        updateLineNumbers()
    }

    private fun toggleComment() {
        isAutoClosing = true
        // The comment syntax depends on the effective language, which is passed through.
        lineEditHelper.toggleComment(editText.text!!, editText.selectionStart, currentLanguage)
        isAutoClosing = false
    }

    // --- "Go to line" ---

    // Simple dialog for typing the line number. The jump happens in goToLine().
    private fun showGoToLineDialog() {
        val input = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_NUMBER
            hint = getString(R.string.go_to_line_hint)
        }

        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.go_to_line)
            .setView(input)
            .setPositiveButton(R.string.go_to_line) { _, _ ->
                input.text.toString().toIntOrNull()?.let { goToLine(it) }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * HtmlPreviewSource implementation: returns the live editor text at the moment of the call.
     */
    override fun currentText(): String = editText.text.toString()

    /**
     * Walks newline by newline to the start of the 1-based line. A number past the last line does
     * nothing. Example: with "a\nbc\nd" and 3, the first newline is at 1 (offset 2) and the second
     * at 4 (offset 5).
     */
    private fun goToLine(lineNum: Int) {
        if (lineNum < 1) return
        var offset = 0
        val text = editText.text.toString()
        var lines = 1
        while (lines < lineNum) {
            val nl = text.indexOf('\n', offset)
            if (nl < 0) return
            offset = nl + 1
            lines++
        }
        editText.setSelection(offset)
        // Before the first layout pass only the caret moves; there is no scroll.
        editText.layout?.let { layout ->
            val line = layout.getLineForOffset(offset)
            scrollView.smoothScrollTo(0, layout.getLineTop(line))
        }
    }

    private fun openHtmlPreview() {
        if (currentLanguage != SyntaxHighlighter.Language.HTML) return
        // A snapshot is taken before attaching and writing, so edits made later do not reach this
        // preview.
        val source = currentText()
        HtmlPreviewContentSource.attach(this)
        lifecycleScope.launch {
            val written = withContext(Dispatchers.IO) {
                writeHtmlPreview(this@MainActivity, source)
            }
            // The preview activity starts only after writeHtmlPreview has returned true.
            if (!written) {
                Toast.makeText(this@MainActivity, R.string.preview_error, Toast.LENGTH_SHORT).show()
                return@launch
            }
            startActivity(Intent(this@MainActivity, HtmlPreviewActivity::class.java))
        }
    }

    private fun shareFile() {
        val text = editText.text.toString()
        // An empty editor shares nothing and shows the nothing-to-copy message.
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
        // A chooser is always shown, so the user picks the target app on each share.
        startActivity(Intent.createChooser(shareIntent, getString(R.string.share_file)))
    }

    private fun toggleWordWrap() {
        // Toggled in the shared session state; applyWordWrap then applies it to the editor and
        // gutter.
        editorSession.isWordWrap = !isWordWrap
        applyWordWrap()
        invalidateOptionsMenu()
        val message = if (isWordWrap) R.string.word_wrap_on else R.string.word_wrap_off
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    private fun applyWordWrap() {
        // Horizontal scrolling is the inverse of wrapping: false lets lines wrap at the view
        // width.
        editText.setHorizontallyScrolling(!isWordWrap)
        editText.invalidate()
        // The gutter is refreshed only once a tab exists, because updateLineNumbers reads the
        // current tab's bookmarks.
        if (tabManager.currentTab != null) updateLineNumbers()
    }

    private fun applyFontSize() {
        val sizeSp = fontSizeSp.toFloat()
        // Editor and gutter change together, so their rows stay the same height.
        editText.textSize = sizeSp
        lineNumbers.textSize = sizeSp
        if (tabManager.currentTab != null) updateLineNumbers()
    }

    private fun showFontSizeDialog() {
        val density = resources.displayMetrics.density
        val paddingH = (20 * density).toInt()
        val paddingTop = (12 * density).toInt()
        // The bar runs from 0 to 20. Progress p means p + 10 sp, so 0 is 10 sp, 6 is 16 sp and 20
        // is 30 sp.
        val scaleBar = SeekBar(this).apply {
            max = MAX_FONT_SIZE_SP - MIN_FONT_SIZE_SP
            progress = fontSizeSp - MIN_FONT_SIZE_SP
        }
        val valueText = TextView(this).apply {
            text = this@MainActivity.getString(R.string.font_size_value, fontSizeSp)
        }
        val sample = TextView(this).apply {
            text = "const color = #ff0000;"
            typeface = ResourcesCompat.getFont(this@MainActivity, R.font.fira_code)
            textSize = fontSizeSp.toFloat()
            setPadding(0, paddingTop, 0, (4 * density).toInt())
        }
        val previousSize = fontSizeSp
        // Every bar change updates the label, the sample and the live editor; nothing is persisted
        // until OK.
        fun applyScale(size: Int) {
            fontSizeSp = size
            valueText.text = getString(R.string.font_size_value, size)
            sample.textSize = size.toFloat()
            applyFontSize()
        }
        scaleBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(
                seekBar: SeekBar?,
                progress: Int,
                fromUser: Boolean,
            ) = applyScale(progress + MIN_FONT_SIZE_SP)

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
     * The first branch that matches wins, and matching ignores case. html must be a prefix and .py
     * a suffix; the rest are substrings. Example: "HTML5 page" gives html, "PHP + HTML" gives php.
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

    /**
     * Built-in snippets come first and custom ones after them; showSnippetsDialog depends on this
     * order to tell the deletable items apart by index.
     */
    private fun allSnippets(): List<SnippetsProvider.Snippet> =
        snippetsProvider.snippets + customSnippetsRepository.getSnippets()

    private fun snippetAdapter(snippets: List<SnippetsProvider.Snippet>) =
        SnippetAdapter(this, snippets, R.layout.snippet_item)

    private fun showSnippetsDialog() {
        val builtInCount = snippetsProvider.snippets.size
        val snippets = allSnippets()
        val dialog = MaterialAlertDialogBuilder(this)
            .setTitle(R.string.snippets)
            .setAdapter(snippetAdapter(snippets)) { _, which ->
                val content = snippets[which].content
                // The snippet is inserted at the caret, or appended when there is none (-1), with
                // the guard keeping auto-format out.
                val cursorPos = editText.selectionStart
                isAutoClosing = true
                if (cursorPos >= 0) editText.text!!.insert(cursorPos, content) else editText.append(content)
                isAutoClosing = false
                markCurrentTabModified()
            }
            .setPositiveButton(R.string.add_snippet) { dlg, _ ->
                dlg.dismiss()
                // The list is reopened after a save so it shows the new snippet.
                showSnippetEditorDialog(onSaved = { showSnippetsDialog() })
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
        // Only custom snippets, listed after the built-in ones, can be deleted
        dialog.listView?.setOnItemLongClickListener { _, _, position, _ ->
            if (position < builtInCount) return@setOnItemLongClickListener false
            // The position maps into the same list the adapter shows, so indices at or above
            // builtInCount are custom snippets.
            val snippet = snippets[position]
            MaterialAlertDialogBuilder(this)
                .setTitle(R.string.delete_snippet)
                .setMessage(getString(R.string.delete_snippet_confirm, snippet.name))
                .setPositiveButton(R.string.delete_snippet) { _, _ ->
                    customSnippetsRepository.deleteSnippet(snippet.name)
                    Toast.makeText(this, R.string.snippet_deleted, Toast.LENGTH_SHORT).show()
                    // The list dialog is closed and reopened, so the deleted item disappears and
                    // indices are recalculated.
                    dialog.dismiss()
                    showSnippetsDialog()
                }
                .setNegativeButton(R.string.cancel, null)
                .show()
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
                CustomSnippetsRepository.AddResult.LIMIT_REACHED -> {
                    Toast.makeText(this, R.string.snippet_limit_reached, Toast.LENGTH_SHORT).show()
                }
                CustomSnippetsRepository.AddResult.INVALID -> Unit
            }
        }
    }

    private fun showNewFileTemplateDialog() {
        // An entry with empty content is placed at index 0 as the blank option, shifting every
        // snippet by one in this list only.
        val templatePart = SnippetsProvider.Snippet(getString(R.string.empty_template), "")
        val snippets = listOf(templatePart) + allSnippets()
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.new_file)
            .setAdapter(snippetAdapter(snippets)) { _, which ->
                openNewTab()
                searchBar.visibility = View.GONE
                val content = snippets[which].content
                // Only a non-empty template marks the tab modified; the blank option leaves a
                // clean tab.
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
        // Bookmarks are 1-based line numbers taken from the caret; toggling redraws the gutter
        // with the changed set.
        val line = getCurrentLine()
        if (bookmarks.contains(line)) {
            bookmarks.remove(line)
            Toast.makeText(this, getString(R.string.bookmark_removed, line), Toast.LENGTH_SHORT).show()
        } else {
            bookmarks.add(line)
            Toast.makeText(this, getString(R.string.bookmark_added, line), Toast.LENGTH_SHORT).show()
        }
        updateLineNumbers()
    }

    private fun nextBookmark() {
        if (bookmarks.isEmpty()) {
            Toast.makeText(this, R.string.no_bookmarks, Toast.LENGTH_SHORT).show()
            return
        }

        val currentLine = getCurrentLine()
        val nextBookmark = bookmarks.filter { it > currentLine }.minOrNull()
            ?: bookmarks.minOrNull()!!

        goToLine(nextBookmark)
    }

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
        // "" gives 0 lines, "a" gives 1 and "a\n" gives 2, since a trailing newline starts an
        // empty line.
        val lines = if (text.isEmpty()) 0 else text.count { it == '\n' } + 1
        // Trimming and splitting on runs of whitespace turns "  a  b " into ["a", "b"], 2 words;
        // blank text is forced to 0 because splitting "" would give one empty piece.
        val words = if (text.isBlank()) 0 else text.trim().split(Regex("\\s+")).size
        val chars = text.length
        // toByteArray uses UTF-8 by default, so the size counts encoded bytes: "é" is one
        // character but 2 bytes.
        val size = formatFileSize(text.toByteArray().size)

        val textLines = text.split('\n')
        val emptyLines = textLines.count { it.isBlank() }
        val maxLineLength = textLines.maxOfOrNull { it.length } ?: 0
        // Integer average over the pieces from split, including the empty piece after a trailing
        // newline. Example: "ab\ncde\n" gives "ab", "cde" and "", so 5 / 3 = 1.
        val avgLineLength = if (textLines.isNotEmpty()) textLines.sumOf { it.length } / textLines.size else 0
        val spaces = text.count { it == ' ' }
        val tabs = text.count { it == '\t' }

        val langName = when (currentLanguage) {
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
        val about = buildString {
            appendLine(getString(R.string.about_version, BuildConfig.VERSION_NAME))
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
        // The support button in the about layout is hidden here, so the support flow is not
        // reachable from this dialog.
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
        // A mutable flag shared with SupportDialogListener. Cancel only sets it; the product
        // request still runs.
        val cancelled = Ref.BooleanRef()
        val loadingDialog = MaterialAlertDialogBuilder(this)
            .setTitle(R.string.support_project)
            .setMessage(R.string.support_loading)
            .setNegativeButton(R.string.cancel) { _, _ -> cancelled.element = true }
            .show()

        billingHelper.getProducts(SupportDialogListener(cancelled, loadingDialog, this))
    }

    fun showSupportProducts(products: List<StoreBillingHelper.ProductInfo>) {
        // Each product is shown as title, em dash, price. The chosen index maps back into products
        // to find the product id.
        val displayItems = products.map { "${it.title} \u2014 ${it.priceLabel}" }.toTypedArray()
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.support_project)
            .setItems(displayItems) { _, which ->
                billingHelper.purchase(products[which].productId, isDarkMode, SupportProductsListener(this))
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
            // Example: 512 gives the byte string, 1536 gives 1.5 in the kb string, and 1,048,576
            // gives 1.0 in the mb string.
            bytes < 1024 -> getString(R.string.file_size_bytes, bytes)
            bytes < 1024 * 1024 -> getString(R.string.file_size_kb, bytes / 1024.0)
            else -> getString(R.string.file_size_mb, bytes / (1024.0 * 1024.0))
        }
    }

    private fun scheduleSyntaxHighlight() {
        // A 300 ms debounce. Each call cancels the pending job, so only the last edit in a burst
        // is tokenized.
        highlightJob?.cancel()
        highlightJob = lifecycleScope.launch {
            delay(300)
            val text = editText.text.toString()
            // Very large texts are not tokenized
            if (text.length > MAX_HIGHLIGHT_LENGTH) {
                withContext(Dispatchers.Main) { clearSyntaxHighlighting() }
                return@launch
            }
            // Tokens are built on Default from the snapshot text; applyHighlightTokens gets the
            // same text, so token offsets match it.
            val tokens = withContext(Dispatchers.Default) { tokenizeCurrentText(text) }
            withContext(Dispatchers.Main) { applyHighlightTokens(text, tokens) }
        }
    }

    private fun undo() {
        // A false return means there was nothing to undo, and only the message is shown.
        if (!undoRedoManager.undo(editText.text!!)) {
            Toast.makeText(this, R.string.nothing_to_undo, Toast.LENGTH_SHORT).show()
            return
        }
        // A negative lastResultCursor means there is no caret position to restore.
        if (undoRedoManager.lastResultCursor >= 0) {
            editText.setSelection(undoRedoManager.lastResultCursor)
        }
        updateLineNumbers()
        updateStatusBar()
        scheduleSyntaxHighlight()
    }

    private fun redo() {
        // Mirrors undo: a false return shows the message, otherwise the caret, gutter, status and
        // highlighting are refreshed.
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
        try {
            // Throws SecurityException when the uri carries no persistable grant; the error is
            // ignored, and the file still opens with the temporary grant it came with.
            contentResolver.takePersistableUriPermission(
                uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION or
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            )
        } catch (e: SecurityException) { }
    }

    fun getFileName(uri: Uri): String {
        return try {
            // Prefers a non-blank DISPLAY_NAME. Otherwise it takes the last path segment after its
            // final "/", and "file" when that is blank. A failing query gives the same fallback.
            // Example: a segment "primary:Docs/a.txt" gives "a.txt".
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

    private fun updateLineNumbers() {
        // In wrap mode the rows depend on the layout's line wrapping, so the work is deferred to a
        // pre-draw pass.
        if (isWordWrap) {
            scheduleLineNumbersUpdate()
            return
        }

        gutterUpdateGeneration++
        val lineCount = if (cachedLineCount > 0) cachedLineCount else currentTextLineCount()
        val bookmarksHash = bookmarks.hashCode()
        // A rebuild is skipped when count and bookmark hash match what is drawn and the gutter is
        // not empty.
        if (lineCount == displayedLineCount && bookmarksHash == displayedBookmarksHash &&
            lineNumbers.text.isNotEmpty()
        ) {
            return
        }

        // One row per logical line, with the bookmarks passed along to the row builder.
        applyLineNumberRows(LineNumberGutter.buildLogicalRows(lineCount, bookmarks))
        displayedLineCount = lineCount
        displayedBookmarksHash = bookmarksHash
    }

    private fun scheduleLineNumbersUpdate() {
        // Only wrap mode uses the pre-draw path; updateLineNumbers handles the unwrapped case
        // itself.
        if (!isWordWrap) return

        gutterUpdateGeneration++
        OneShotPreDrawListener.add(editText, LineNumbersPreDrawRunnable(editText, this, gutterUpdateGeneration))
        // Invalidating makes sure a draw happens, so the pre-draw listener fires.
        editText.invalidate()
    }

    internal fun applyLineNumberRows(rows: List<String>) {
        val text = rows.joinToString("\n")
        // The text is set only when it differs, so an unchanged gutter is not reset.
        if (lineNumbers.text.toString() != text) {
            lineNumbers.text = text
        }
    }

    private fun countLineBreaks(source: CharSequence, start: Int, end: Int): Int {
        var count = 0
        var i = start
        // The end is clamped to the length. Only "\n" counts, so "\r\n" counts once and a lone
        // "\r" not at all.
        val limit = end.coerceAtMost(source.length)
        while (i < limit) {
            if (source[i] == '\n') count++
            i++
        }
        return count
    }

    private fun updateCachedLineCount(source: CharSequence, removedLines: Int, addedLines: Int) {
        // While unknown, the full text is counted; after that it is adjusted by the change.
        // Example: 10 lines, 2 breaks removed and 1 added gives 9, and never less than 1.
        if (cachedLineCount < 1) {
            cachedLineCount = if (source.isEmpty()) 1 else countLineBreaks(source, 0, source.length) + 1
        } else {
            cachedLineCount = (cachedLineCount - removedLines + addedLines).coerceAtLeast(1)
        }
    }

    private fun currentTextLineCount(): Int {
        val text = editText.text ?: return 1
        // Empty text still counts as one line, matching the gutter's single row.
        if (text.isEmpty()) return 1
        return countLineBreaks(text, 0, text.length) + 1
    }

    /** Debounces status bar refreshes so rapid edits trigger at most one update per delay. */
    private fun scheduleStatusBarUpdate() {
        if (statusRefreshPending) return
        statusRefreshPending = true
        // Posted on the editor's handler, so the refresh runs on the main thread after the delay.
        editText.postDelayed({
            statusRefreshPending = false
            updateStatusBar()
        }, EDITOR_REFRESH_DELAY_MS)
    }

    private fun updateStatusBar() {
        val text = editText.text ?: return
        val selectionStart = editText.selectionStart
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
        // A sample extension for each language, so the label takes the same colour that
        // getExtensionColor gives a file of that type.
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
        // With no language, the label uses the plain status colour and normal weight.
        if (extKey == null) {
            statusLanguage.setTextColor(getColor(R.color.status_bar_text))
            statusLanguage.setTypeface(null, Typeface.NORMAL)
        } else {
            statusLanguage.setTextColor(recentFilesRepository.getExtensionColor("file.$extKey"))
            statusLanguage.setTypeface(null, Typeface.BOLD)
        }
    }

    private fun showRecentFiles() {
        // A shared box so the long-press handler can swap in a fresh snapshot after pinning.
        val recentFiles = Ref.ObjectRef<List<RecentFilesRepository.RecentItem>>()
        recentFiles.element = recentFilesRepository.getRecentFiles()
        // An empty history shows a message and no sheet.
        if (recentFiles.element.isEmpty()) {
            Toast.makeText(this, R.string.no_recent_files, Toast.LENGTH_SHORT).show()
            return
        }

        val bsd = BottomSheetDialog(this)
        val view = layoutInflater.inflate(R.layout.recent_dialog, null)
        view.findViewById<TextView>(R.id.recent_dialog_title).text = getString(R.string.recent_files)
        val listView = view.findViewById<ListView>(R.id.recent_list)
        val searchInput = view.findViewById<EditText>(R.id.recent_search)

        // Starts empty and is filled only through updateRecentFilesList.
        val adapter = RecentFilesAdapter(
            this, mutableListOf<RecentFilesRepository.RecentItem>(), R.layout.recent_item
        )
        listView.adapter = adapter
        // The initial fill with an empty filter lists every recent file.
        updateRecentFilesList(recentFiles, adapter, "")
        searchInput.addTextChangedListener(RecentFilesTextWatcher(recentFiles, adapter))

        listView.setOnItemClickListener { _, _, position, _ ->
            val item = adapter.getItem(position) ?: return@setOnItemClickListener
            val uri = Uri.parse(item.uri)
            // The item is opened through the same path as a picked file, which switches to the tab
            // if it is already open.
            readAndDisplayFile(uri)
            bsd.dismiss()
        }
        
        listView.setOnItemLongClickListener { _, _, position, _ ->
            val item = adapter.getItem(position) ?: return@setOnItemLongClickListener false
            recentFilesRepository.togglePin(item.uri)
            // The item comes from the snapshot taken before togglePin, so pinned holds the old
            // state: true means the file has just been unpinned.
            val isPinned = item.pinned
            Toast.makeText(this, if (isPinned) R.string.file_unpinned else R.string.file_pinned, Toast.LENGTH_SHORT).show()
            recentFiles.element = recentFilesRepository.getRecentFiles()
            // The current filter text is applied again to the fresh list, so pinning does not
            // reset the search.
            updateRecentFilesList(recentFiles, adapter, searchInput.text.toString())
            true
        }
        
        view.findViewById<TextView>(R.id.recent_clear).setOnClickListener {
            MaterialAlertDialogBuilder(this)
                .setTitle(R.string.clear_history)
                .setMessage(R.string.clear_history_confirm)
                .setPositiveButton(R.string.clear_history) { _, _ ->
                    recentFilesRepository.clearHistory()
                    Toast.makeText(this, R.string.history_cleared, Toast.LENGTH_SHORT).show()
                    // After clearing, the sheet is closed rather than showing an empty list.
                    bsd.dismiss()
                }
                .setNegativeButton(R.string.cancel, null)
                .show()
        }
        bsd.setContentView(view)
        bsd.show()
    }

    private fun tryProceedPaymentIntent(intent: Intent) {
        billingHelper.proceedIntent(intent, isDarkMode)
    }

    /** Counts bytes read from [source] and throws [FileTooLargeException] once [limit] is exceeded. */
    private class LimitedInputStream(source: InputStream, private val limit: Long) : FilterInputStream(source) {
        private var total: Long = 0

        /**
         * A single-byte read counts one byte unless it returned -1 at end of stream.
         */
        override fun read(): Int {
            val read = super.read()
            if (read >= 0) {
                account(1L)
            }
            return read
        }

        override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
            // read returns -1 at end of stream and 0 for a zero-length request; only positive
            // counts are added.
            val read = super.read(buffer, offset, length)
            if (read > 0) {
                account(read.toLong())
            }
            return read
        }

        private fun account(count: Long) {
            // Throws only once the total is strictly greater than the limit: exactly 20 MiB
            // passes, one more byte fails. The exception unwinds through readText and use, which
            // closes the stream.
            total += count
            if (total > limit) {
                throw FileTooLargeException()
            }
        }
    }

}

internal fun updateRecentFilesList(
    allItems: Ref.ObjectRef<List<RecentFilesRepository.RecentItem>>,
    adapter: RecentFilesAdapter,
    query: String
) {
    // The query is trimmed and lower-cased; a blank query shows every item.
    val normalized = query.lowercase().trim()
    val filtered = if (normalized.isEmpty()) {
        allItems.element
    } else {
        // Case-insensitive substring match on the name. Example: "  DOC " becomes "doc" and
        // matches "My.docx".
        allItems.element.filter { item -> item.name.lowercase().contains(normalized) }
    }
    // The adapter's contents are replaced as a whole, and then it is told to redraw.
    adapter.clear()
    adapter.addAll(filtered)
    adapter.notifyDataSetChanged()
}
