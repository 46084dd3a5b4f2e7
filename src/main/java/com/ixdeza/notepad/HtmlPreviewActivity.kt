/*
 * Shows the editor's text rendered as HTML in a WebView. renderPreview uses the live text from
 * HtmlPreviewContentSource when a provider is attached; otherwise it reads a snapshot file from
 * the cache directory on the IO dispatcher and loads whatever it got. The refresh menu item reruns
 * the same path, and the WebView's resume, pause and teardown follow the activity lifecycle.
 * onCreate must assign webView and snapshotFile before the first renderPreview call, since both
 * paths use them.
 */
package com.ixdeza.notepad

import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.ViewGroup
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.appbar.MaterialToolbar
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class HtmlPreviewActivity : AppCompatActivity() {
    private lateinit var webView: WebView
    internal lateinit var snapshotFile: File

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_html_preview)

        setSupportActionBar(findViewById<MaterialToolbar>(R.id.preview_toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle(R.string.html_preview)

        webView = findViewById(R.id.preview_web_view)
        // Script runs, but file and content URLs are refused; the two file-URL flags are
        // deprecated settings, so they are set only on API levels below R.
        webView.settings.apply {
            javaScriptEnabled = true
            allowFileAccess = false
            allowContentAccess = false
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                @Suppress("DEPRECATION")
                allowFileAccessFromFileURLs = false
                @Suppress("DEPRECATION")
                allowUniversalAccessFromFileURLs = false
            }
        }

        // The snapshot path is fixed under cacheDir, so each render reads the same file.
        snapshotFile = File(cacheDir, SNAPSHOT_FILE_NAME)
        renderPreview()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.html_preview_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            R.id.action_refresh_preview -> {
                renderPreview()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onResume() {
        super.onResume()
        webView.onResume()
    }

    override fun onPause() {
        webView.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        // Loading stops and the view leaves its parent before destroy(), so the WebView is no
        // longer attached or busy when it is destroyed.
        webView.stopLoading()
        (webView.parent as? ViewGroup)?.removeView(webView)
        webView.destroy()
        super.onDestroy()
    }

    internal fun renderPreview() {
        // Live text wins whenever a provider is still attached and reachable, so the file is read
        // only as a fallback.
        val liveText = HtmlPreviewContentSource.currentText()
        if (liveText != null) {
            loadHtml(liveText)
            return
        }

        // No live editor attached: fall back to the cached snapshot file.
        lifecycleScope.launch {
            val html = withContext(Dispatchers.IO) {
                // A missing or unreadable snapshot becomes an empty string, so the preview shows a
                // blank page instead of failing.
                runCatching { snapshotFile.readText(Charsets.UTF_8) }.getOrElse { "" }
            }
            // Execution is back on lifecycleScope's main dispatcher after withContext, where
            // WebView calls belong, and the job is cancelled if the activity is destroyed first.
            loadHtml(html)
        }
    }

    private fun loadHtml(html: String) {
        // The markup is passed as a string with null base and history URLs, not loaded from the
        // snapshot file's path.
        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
    }

    companion object {
        const val SNAPSHOT_FILE_NAME = "html_preview.html"
    }
}
