/*
 * Downloads a URL into the app cache directory and returns the resulting file.
 */
package dev.fenlevio.app.ui

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.net.URL

internal suspend fun downloadToCache(context: Context, name: String, url: String): File {
    val dir = context.cacheDir
    // Keeps only the last path segment and rejects dot names; a blank result gets a timestamp
    // name.
    val baseName = File(name).name.takeUnless { it == "." || it == ".." }.orEmpty()
    val file = File(dir, baseName.ifBlank { "file_${System.currentTimeMillis()}" })
    URL(url).openStream().use { input -> FileOutputStream(file).use { output -> input.copyTo(output) } }
    return file
}
