package com.ixdeza.notepad

import android.net.Uri
import android.provider.OpenableColumns
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : AppCompatActivity(), HtmlPreviewSource {

    internal lateinit var editText: CodeEditText

    internal val tabManager = TabManager()

    internal lateinit var searchQuery: EditText
    
    internal lateinit var syntaxHighlighter: SyntaxHighlighter
    
    private var searchJob: Job? = null
    
    private var fileReadJob: Job? = null    // In-flight background file read for the current selection

    /**
     * A distinct type, so the size limit gets its own message instead of the generic read error.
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
         * A negative index means no open tab has this URI.
         */
        if (existingTab >= 0) {
            switchTab(existingTab)
            return
        }
        
        // Cancel any in-flight read so the latest selection is the one that renders
        fileReadJob?.cancel()
        /**
         * The job is kept so the next selection can cancel it before it renders.
         */
        fileReadJob = lifecycleScope.launch {
            try {
                val content = withContext(Dispatchers.IO) {
                    readFileContent(uri)
                }
                
                val fileName = withContext(Dispatchers.IO) {
                    getFileName(uri)
                }
                
                val detectedLanguage = syntaxHighlighter.detectLanguage(fileName)
                
                withContext(Dispatchers.Main) {
                    showFile(uri, content, fileName, detectedLanguage)
                }
            } catch (e: CancellationException) {
                // Cancellation must propagate, or the catch-all below would turn a superseded read
                // into an error toast.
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
        val size = contentResolver.query(uri, null, null, null, null)?.use { cursor ->
            val index = cursor.getColumnIndex(OpenableColumns.SIZE)
            // Yields -1 when the provider has no size column, no row, or a null size. -1 never
            // trips the pre-check, so such files rely on the counted stream below.
            if (index >= 0 && cursor.moveToFirst() && !cursor.isNull(index)) cursor.getLong(index) else -1L
        } ?: -1L

        // Fast pre-check avoids even creating a stream for obviously-too-large files
        if (size > 20L * 1024L * 1024L) throw FileTooLargeException()

        return contentResolver.openInputStream(uri)?.use { inputStream ->
            // Count bytes as they're actually read — the only reliable check when the file
            // provider does not report a size.
            val limited = LimitedInputStream(inputStream, 20L * 1024L * 1024L)
            // Decoding is fixed to UTF-8 instead of the platform default.
            BufferedReader(InputStreamReader(limited, Charsets.UTF_8), 8192).readText()
        } ?: throw IllegalStateException(getString(R.string.stream_unavailable))
    }
  
    /**
     * Re-read an open tab's content from disk.
     * Only fills in empty tabs, and only when the user hasn't started typing.
     */
    private fun reloadTabFromDisk(tab: TabManager.Tab) {
        // Tabs with no URI have nothing to reload.
        val uri = tab.uri ?: return
        lifecycleScope.launch {
            try {
                val content = withContext(Dispatchers.IO) {
                    readFileContent(uri)
                }
                // Tab may have been closed while the read was in flight
                if (tabManager.allTabs().none { it === tab }) return@launch
                
                // The read only fills a tab that is still empty. If the tab is on screen and the
                // editor already holds text, that text is kept, so typing done during the read is
                // never overwritten.
                if (tab.text.isEmpty() &&
                    !(tabManager.currentTab === tab && editText.text?.isNotEmpty() == true)) {
                    tab.text = content
                    // The editor is refreshed only when this tab is visible; a background tab
                    // shows its new text when it is next selected.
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
        lifecycleScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    contentResolver.openOutputStream(uri, "wt")?.use { outputStream ->
                        BufferedWriter(OutputStreamWriter(outputStream), AppConstants.bufferSizeBytes).use { writer ->
                            writer.write(content)
                        }
                    } ?: throw IllegalStateException(getString(R.string.stream_unavailable))
                }
                // These run on the main thread and only after the write returned, so a failed save
                // leaves the tab marked modified.
                setCurrentUri(uri)
                getTab().modified = false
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
        // A new keystroke cancels the pending search; a job cancelled during the delay never
        // searches.
        searchJob?.cancel()
        
        // The mode and focus are captured when scheduling, but the text is read only after the
        // delay.
        val mode = getSearchMode()
        
        // Whether the search box had focus when the search was scheduled
        val searchBarFocused = searchQuery.hasFocus()
        
        searchJob = lifecycleScope.launch {
            // Wait 200 ms: a quick burst of keystrokes runs a single search.
            delay(200)
            
            // Re-read the editor text after the debounce window so results reflect what
            // the user has typed by the time we search, not what was typed when the job
            // was scheduled.
            val content = editText.text.toString()
            
            // Heavy work stays off the main thread
            val results = withContext(Dispatchers.Default) {
                searchManager.performSearch(query, content, mode)
            }
            
            withContext(Dispatchers.Main) {
                showSearchResults(content, query, mode, results, searchBarFocused)
            }
        }
    }

}
