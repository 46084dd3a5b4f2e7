package com.ixdeza.notepad

import android.net.Uri
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import kotlin.Pair
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob

class MainActivity : AppCompatActivity(), HtmlPreviewSource {

    companion object {
        private const val SEARCH_HISTORY_CLEAR_ID = 10000
        private const val SELECTION_FIND_ID = 33554433
        private const val SELECTION_WEB_SEARCH_ID = 33554434
        private const val SELECTION_SHARE_ID = 33554435
        private const val SELECTION_SNIPPET_ID = 33554436
        /**
         * A set collapses duplicates, so the four IDs must stay distinct for all four to be
         * recognised.
         */
        internal val SELECTION_ACTION_IDS = setOf(
            SELECTION_FIND_ID,
            SELECTION_WEB_SEARCH_ID,
            SELECTION_SHARE_ID,
            SELECTION_SNIPPET_ID
        )
        private const val MAX_HIGHLIGHT_LENGTH = 250_000
        const val MAX_SAVED_STATE_TEXT_CHARS = 300_000
        /**
         * 20 × 1024 × 1024 = 20,971,520 bytes.
         */
        private const val MAX_OPEN_FILE_BYTES = 20L * 1024L * 1024L
        const val EDITOR_REFRESH_DELAY_MS = 120L
        /**
         * Font size range in sp; the default of 16 lies inside it.
         */
        private const val MIN_FONT_SIZE_SP = 10
        private const val MAX_FONT_SIZE_SP = 30
    }

    private lateinit var scrollView: ScrollView
    private lateinit var lineNumbers: TextView
    internal lateinit var editText: CodeEditText
    internal lateinit var searchBar: LinearLayout
    internal lateinit var searchQuery: EditText
    private lateinit var replaceQuery: EditText
    private lateinit var replaceRow: LinearLayout
    private lateinit var btnSearchMode: Button
    private var searchModeButtonDefaultColor: Int = 0
    internal var displayedLineCount = 0
    internal var displayedBookmarksHash = 0

    internal val tabManager = TabManager()
    internal val searchManager = SearchManager()

    /**
     * The !! throws if TabManager has no current tab, so every member that reads through this
     * getter needs a tab to be open.
     */
    private val tab: TabManager.Tab get() = tabManager.getCurrentTab()!!

    private var currentUri: Uri?
        get() = tab.uri
        set(value) {
            tab.uri = value
        }

    internal val isWordWrap: Boolean get() = editorSession.isWordWrap

    /**
     * An explicit override wins over detection from the file name; clearing it falls back to the
     * extension.
     */
    internal val currentLanguage: SyntaxHighlighter.Language
        get() = tab.languageOverride ?: syntaxHighlighter.detectLanguage(tab.fileName)

    internal val bookmarks: Set<Int> get() = tab.bookmarks

    private val undoRedoManager: UndoRedoManager get() = tab.undoRedoManager

    private var isDarkMode = false

    internal lateinit var recentFilesRepository: RecentFilesRepository

    /**
     * SupervisorJob keeps one failed child from cancelling the scope or its other children; work
     * runs on the IO dispatcher.
     */
    private val autoSaveScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    internal var gutterUpdateGeneration = 0

    private var highlightJob: Job? = null
    private var fileReadJob: Job? = null
    private var searchJob: Job? = null

    // Nesting depth of text changes currently being applied.
    private var textChangeDepth = 0

    private lateinit var codeToolbarButtons: LinearLayout

    private lateinit var statusCount: TextView
    private lateinit var statusPosition: TextView
    private lateinit var statusLanguage: TextView
    private var statusRefreshPending = false

    internal lateinit var searchCounter: TextView
    internal var searchResultsValid = false
    private lateinit var searchHistoryRepository: SearchHistoryRepository
    private lateinit var customSnippetsRepository: CustomSnippetsRepository

    internal lateinit var syntaxHighlighter: SyntaxHighlighter

    private lateinit var billingHelper: StoreBillingHelper

    // ✅ Settings
    private var autoCloseTagsEnabled = true
    private var autoPairsEnabled = true
    private var autoIndentEnabled = true
    private var isAutoClosing = false
    private var isAutoFormatting = false
    private var pendingSelected: CharSequence? = null
    private var pendingDeletedChar: Char? = null
    private var pendingInsertedLineBreaks = 0
    private var pendingRemovedLineBreaks = 0
    private var nestedRemoved = ""
    private val pendingAmendments = mutableListOf<UndoRedoManager.Amendment>()

    private var fontSizeSp = 16

    private lateinit var editorSession: EditorSessionViewModel

    private val searchModeController = SearchModeController()

    internal val searchMode: SearchManager.SearchMode get() = searchModeController.mode

    private val maxSearchSpans = 500

    /**
     * -1 is never a real line count, so it marks a value not yet computed.
     */
    private var cachedLineCount = -1

    private val autoFormatHelper = AutoFormatHelper()
    internal var lastInvalidSearchError: Pair<SearchManager.SearchMode, String>? = null
    private val lineEditHelper = LineEditHelper()
    private val snippetsProvider = SnippetsProvider()

    /**
     * Label shown to inserted text; only "Tab" differs, inserting a tab character.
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

    private val openFileLauncher =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->

            if (result.resultCode == RESULT_OK) {
                // A successful result may still carry no uri; nothing is opened then.
                val uri = result.data?.data

                if (uri != null) {
                    // Order: permission first, then the recent entry, then the read.
                    takePersistablePermission(uri)
                    recentFilesRepository.addToRecent(uri, getFileName(uri))
                    readAndDisplayFile(uri)
                }
            }
        }

    private val createFileLauncher =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->

            if (result.resultCode == RESULT_OK) {
                // A result with no uri ends here without saving or touching the tab.
                val uri = result.data?.data ?: return@registerForActivityResult

                takePersistablePermission(uri)
                recentFilesRepository.addToRecent(uri, getFileName(uri))

                // Writes to the chosen uri passed in directly, before the tab's uri is switched to
                // it.
                saveToFile(uri)

                // set uri
                currentUri = uri

                // set file name
                val name = getFileName(uri)
                // "Notes.TXT" gives "txt"; a name without a dot gives "", which triggers the
                // warning below.
                val ext = name.substringAfterLast('.', "").lowercase()

                // Warn if the chosen name has an unusual extension.
                if (ext.isEmpty() || ext.length > 5 || !ext.matches(Regex("[a-z0-9]+"))) {
                    Toast.makeText(this, R.string.bad_extension, Toast.LENGTH_LONG).show()
                }

                // Clearing the override lets the new file's extension pick the language.
                tab.languageOverride = null
                tab.fileName = name
                // Contents were just written to this uri, so the tab starts unmodified.
                tab.isModified = false

                // ✅ update tab name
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

    private val takePictureLauncher = registerForActivityResult(
            ActivityResultContracts.TakePicture()
        ) { success ->
            if (success) {
                colorPickerUri?.let { launchColorPicker(it) }
            } else {
                // A failed or cancelled capture never reaches the picker, so its file is released
                // here.
                cleanupColorPickerFile()
            }
        }

    private val colorPickerLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == RESULT_OK) {
                // If the "hex" extra is missing, nothing is inserted.
                result.data?.getStringExtra("hex")?.let { hex ->
                    insertColorAtCursor(hex)
                }
            }
            // Runs on success and on cancel, so the picked or captured image is always released
            // after the picker closes.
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
}
