/*
 * Writes preview HTML to a cache file, giving false instead of throwing.
 */
package com.ixdeza.notepad

import java.io.File

internal fun writeHtmlPreview(activity: MainActivity, html: String): Boolean =
	runCatching { File(activity.cacheDir, HtmlPreviewActivity.SNAPSHOT_FILE_NAME).writeText(html, Charsets.UTF_8) }.isSuccess
