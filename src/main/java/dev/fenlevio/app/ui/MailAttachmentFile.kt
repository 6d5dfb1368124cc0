package dev.fenlevio.app.ui

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import java.io.File
import java.io.FileOutputStream

/** Copies the picked [uri] into a temp file; null on failure. */
internal fun createAttachmentFile(
    context: Context,
    id: Long,
    name: String,
    resolver: ContentResolver,
    uri: Uri,
): File? = runCatching {
    // The id prefix keeps two picks with the same name from sharing one temp file.
    val tmp = File(context.cacheDir, "att_${id}_$name")
    // A null stream throws here, and runCatching turns that into null.
    resolver.openInputStream(uri)!!.use { input -> FileOutputStream(tmp).use { output -> input.copyTo(output) } }
    tmp
}.getOrNull()
