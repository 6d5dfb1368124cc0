/*
 * Copies a content URI into the cache as "rep_" plus the name's last path segment, returning null
 * on any failure.
 */
package dev.fenlevio.app.ui

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import java.io.File

internal fun copyAttachToCache(context: Context, name: String, resolver: ContentResolver, uri: Uri): File? = runCatching {
    val tmp = File(context.cacheDir, "rep_" + name.substringAfterLast('/'))
    // A null stream throws here, and runCatching turns that into null.
    resolver.openInputStream(uri)!!.use { i -> tmp.outputStream().use { o -> i.copyTo(o) } }
    tmp
}.getOrNull()
