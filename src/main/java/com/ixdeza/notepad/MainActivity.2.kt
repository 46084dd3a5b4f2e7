package com.ixdeza.notepad

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.color.DynamicColors

class MainActivity : AppCompatActivity(), HtmlPreviewSource {

    internal lateinit var editText: CodeEditText
    private lateinit var scrollView: ScrollView
    internal lateinit var searchBar: LinearLayout
    internal lateinit var searchQuery: EditText
    internal lateinit var searchCounter: TextView
    private lateinit var replaceRow: LinearLayout
    private lateinit var replaceQuery: EditText
    private lateinit var lineNumbers: TextView
    private lateinit var codeToolbarButtons: LinearLayout
    private lateinit var btnSearchMode: Button

    private var isDarkMode = false
    private var autoCloseTagsEnabled = true
    private var autoPairsEnabled = true

    // Автоотступ при Enter (настройка auto_indent).
    private var autoIndentEnabled = true

    private var fontSizeSp = 16

    private val searchModeController = SearchModeController()
    private lateinit var editorSession: EditorSessionViewModel

    /** True, если найденные совпадения относятся к текущему тексту, а не устарели после правки. */
    internal var searchResultsValid = false

    internal lateinit var recentFilesRepository: RecentFilesRepository
    private lateinit var searchHistoryRepository: SearchHistoryRepository
    private lateinit var customSnippetsRepository: CustomSnippetsRepository

    private lateinit var billingHelper: StoreBillingHelper

    internal lateinit var syntaxHighlighter: SyntaxHighlighter
    private lateinit var statusPosition: TextView
    private lateinit var statusLanguage: TextView
    private lateinit var statusCount: TextView

    private var searchModeButtonDefaultColor: Int = 0

    // === Авто-закрытие/удаление парных тегов и скобок ===

    /** Защита от рекурсии: TextWatcher на программных изменениях может вызываться рекурсивно. */
    private var isAutoClosing = false
    private var pendingDeletedChar: Char? = null
    private var pendingSelected: CharSequence? = null

    // Инкрементальный подсчёт переводов строк: считаем их только в изменённом фрагменте,
    // а не во всём тексте на каждый набранный символ.
    private var pendingRemovedLineBreaks = 0
    private var pendingInsertedLineBreaks = 0

    /** Глубина вложенных изменений текста: кэш строк обновляется, когда завершается внешнее изменение. */
    private var textChangeDepth = 0
    // === Автоматические правки редактора (авто-закрытие/автоиндент/авто-пары, см. [AutoFormatHelper]) ===

    /** Признак, что сейчас идёт автоматическая правка: вложенные изменения текста не записываются
     *  в undo отдельно, а копятся как поправки к записи внешней правки. */
    private var isAutoFormatting = false

    /** Поправки от автоматических правок, прикрепляемые к undo-записи внешней правки. */
    private val pendingAmendments = mutableListOf<UndoRedoManager.Amendment>()

    /** Текст, удалённый вложенной автоматической правкой (для [pendingAmendments], см. выше). */
    private var nestedRemoved: String = ""
    private val autoFormatHelper = AutoFormatHelper(codeToolbarOps)

    override fun onCreate(savedInstanceState: Bundle?) {
        // Тема выставляется до super.onCreate.
        val prefs = getSharedPreferences("settings", MODE_PRIVATE)
        isDarkMode = prefs.getBoolean("dark_mode", false)
        autoCloseTagsEnabled = prefs.getBoolean("auto_close_tags", true)
        autoPairsEnabled = prefs.getBoolean("auto_pairs", true)
        autoIndentEnabled = prefs.getBoolean("auto_indent", true)
        AppCompatDelegate.setDefaultNightMode(
            if (isDarkMode) AppCompatDelegate.MODE_NIGHT_YES else AppCompatDelegate.MODE_NIGHT_NO
        )

        super.onCreate(savedInstanceState)
        // The provider is scoped to this activity, so the session outlives rotation while the
        // views are rebuilt.
        editorSession = ViewModelProvider(this)[EditorSessionViewModel::class.java]
        setContentView(R.layout.activity_main)
        applySystemBarsAppearance()
        DynamicColors.applyToActivityIfAvailable(this)
        recentFilesRepository = RecentFilesRepository(this)
        searchHistoryRepository = SearchHistoryRepository(this)
        customSnippetsRepository = CustomSnippetsRepository(this)
        billingHelper = StoreBillingHelper()

        // Edge-to-edge: сверху отступ под статус-бар, снизу — больший из инсетов
        // навигации и клавиатуры.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // Insets are returned unconsumed, so child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.root_layout)) { v, insets ->
            val statusInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars())
            val navInsets = insets.getInsets(WindowInsetsCompat.Type.navigationBars())
            val imeInsets = insets.getInsets(WindowInsetsCompat.Type.ime())
            // The IME usually covers the navigation bar, so the larger inset wins: nav 48 px with
            // IME 300 px gives 300 px of bottom padding, and IME 0 gives 48 px.
            v.setPadding(v.paddingLeft, statusInsets.top, v.paddingRight, maxOf(navInsets.bottom, imeInsets.bottom))
            insets
        }
        setSupportActionBar(findViewById<MaterialToolbar>(R.id.toolbar))
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.title = ""

        editText = findViewById(R.id.text_content)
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
        lineNumbers.typeface = editText.typeface
        // Rebuild gutter whenever the editor's bounds change
        editText.addOnLayoutChangeListener { _, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) scheduleLineNumbersUpdate()
        }
        applyWordWrap()
        statusPosition = findViewById(R.id.status_position)
        statusLanguage = findViewById(R.id.status_language)
        statusCount = findViewById(R.id.status_count)
        codeToolbarButtons = findViewById(R.id.code_toolbar_buttons)
        btnSearchMode = findViewById(R.id.btn_search_mode)
        searchModeButtonDefaultColor = btnSearchMode.textColors.defaultColor
        btnSearchMode.setOnClickListener {
            searchModeController.cycle()
            // Changing the mode makes old matches meaningless; an empty query skips the new
            // search.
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
        // A stored size outside 10..30 is clamped, so 40 becomes 30 and 4 becomes 10.
        fontSizeSp = prefs.getInt("font_size", 16).coerceIn(10, 30)
        applyFontSize()

        // Восстановление табов после смерти процесса/поворота экрана
        if (savedInstanceState != null && savedInstanceState.getInt("tab_count", 0) > 0) {
            restoreTabs(savedInstanceState)
        } else {
            openNewTab()
            renderTabBar()
        }

        searchQuery.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                scheduleSearch(s.toString())
            }
        })

        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                // Counters reset only at the outermost change, so nested auto-format edits add to
                // the same totals.
                if (textChangeDepth == 0) {
                    pendingRemovedLineBreaks = 0
                    pendingInsertedLineBreaks = 0
                }
                // Depth is raised before any early return so afterTextChanged always balances it.
                textChangeDepth++
                if (count > 0 && s != null) {
                    // Removed line breaks must be counted here, because the text is gone by
                    // onTextChanged.
                    pendingRemovedLineBreaks += countLineBreaks(s, start, start + count)
                }
                // Line-break counting above still runs during undo/redo; only undo recording is
                // skipped.
                if (undoRedoManager.isUndoRedoing) return
                // Во время автоматической правки только запоминаем удалённый фрагмент — он станет
                // поправкой к undo-записи внешней правки.
                if (isAutoFormatting) {
                    // Consumed in onTextChanged of the same nested change to build its Amendment.
                    nestedRemoved = if (count > 0 && s != null) s.subSequence(start, start + count).toString() else ""
                    return
                }
                undoRedoManager.beforeChange(s, start, count)
                // A single deleted char is kept for tryDeletePair; any other change clears it.
                pendingDeletedChar = if (count == 1 && after == 0 && s != null) s[start] else null
                // Set when a selection is replaced by exactly one typed char.
                pendingSelected = if (count > 0 && after == 1 && s != null) s.subSequence(start, start + count) else null
            }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (count > 0 && s != null) {
                    pendingInsertedLineBreaks += countLineBreaks(s, start, start + count)
                }
                if (undoRedoManager.isUndoRedoing) return // undo/redo already had its record, don't add a new one
                if (s == null) return

                if (isAutoFormatting) {
                    // Вложенная правка от автоформатирования: копим её как поправку к внешней записи.
                    val inserted = if (count > 0) s.subSequence(start, start + count).toString() else ""
                    pendingAmendments.add(UndoRedoManager.Amendment(start, nestedRemoved, inserted))
                    nestedRemoved = ""
                    return
                }

                val pendingRemoved = undoRedoManager.pendingRemoved
                val inserted = if (count > 0) s.subSequence(start, start + count).toString() else ""
                // Авто-обработка срабатывает только на одиночный набранный или удалённый символ.
                if (!isAutoClosing) {
                    // Exactly one inserted char; the bounds check keeps s[start] in range.
                    if (count == 1 && start < s.length) {
                        val ch = s[start]
                        // Both flags are set before the helper edits text, so its nested changes
                        // become amendments and do not retrigger auto-handling.
                        isAutoClosing = true
                        isAutoFormatting = true
                        try {
                            when {
                                ch == '>' && autoCloseTagsEnabled && isTagLanguage(getCurrentLanguage()) ->
                                    autoFormatHelper.tryAutoCloseTag(editText.text!!, start)
                                // Expanding a pair already handles the indent, so plain
                                // auto-indent runs only if no pair was expanded.
                                ch == '\n' && autoIndentEnabled ->
                                    if (!autoFormatHelper.tryExpandPair(editText.text!!, start, getCurrentLanguage())) {
                                        autoFormatHelper.tryAutoIndent(editText.text!!, start, getCurrentLanguage())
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
                // Null when there are no amendments, so plain edits carry no extra caret data.
                val insertedIntroTag = if (amendments.isNotEmpty()) editText.selectionStart.coerceAtLeast(0) else null
                // Deletion example: start 5, one removed char, and an amendment removing one char
                // give 5 + 1 + (1 - 0) = 7.
                val newCaretAfterOuterEdit = if (amendments.isNotEmpty()) {
                    if (inserted.isEmpty()) {
                        // При удалении учитываем итоговый сдвиг от вложенных правок.
                        start + pendingRemoved.length +
                            amendments.sumOf { it.removed.length - it.inserted.length }
                    } else pendingRemoved.length + start
                } else null
                undoRedoManager.recordWithAmendments(
                    start, pendingRemoved, inserted,
                    amendments,
                    insertedIntroTag,
                    newCaretAfterOuterEdit
                )
                // Per-edit state is reset so the next outer edit starts with no amendments or
                // pending chars.
                pendingAmendments.clear()
                nestedRemoved = ""
                pendingSelected = null
                pendingDeletedChar = null
            }
            override fun afterTextChanged(s: Editable?) {
                // The cached line count is updated once, when the outermost change ends, from the
                // accumulated deltas.
                textChangeDepth--
                if (textChangeDepth == 0 && s != null) {
                    updateCachedLineCount(s, pendingRemovedLineBreaks, pendingInsertedLineBreaks)
                }
                // Any edit makes the previous search results point at stale offsets
                searchResultsValid = false
                // Undo/redo and automatic edits do not mark the tab modified; the tab bar is
                // redrawn only on the first change to modified.
                if (!undoRedoManager.isUndoRedoing && !isAutoClosing && !getTab().isModified) {
                    getTab().isModified = true
                    renderTabBar()
                }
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
            editText.invalidate()
        }
        editText.setOnClickListener {
            updateStatusBar()
            editText.invalidate()
        }

        editText.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                hideKeyboard()
                true
            } else false
        }

        updateLineNumbers()
        updateStatusBar()

        // Intents arriving when the activity is created are handled here; later ones arrive
        // through onNewIntent.
        handleIncomingIntent(intent)
        tryProceedPaymentIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Intents delivered to an already running instance go through the same handling as in
        // onCreate.
        handleIncomingIntent(intent)
        tryProceedPaymentIntent(intent)
    }

}
