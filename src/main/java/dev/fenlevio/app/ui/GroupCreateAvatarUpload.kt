/*
 * Copies the picked image into a cache file, uploads it, and stores the returned url in avatarUrl.
 */
package dev.fenlevio.app.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import dev.fenlevio.app.AppState
import java.io.File
import java.io.FileOutputStream

suspend fun uploadGroupAvatar(context: Context, uri: Uri, app: AppState, avatarUrl: MutableState<String>) {
    val file = File(context.cacheDir, "grpavatar_${System.currentTimeMillis()}.jpg")
    // Failures, including a null input stream, leave avatarUrl unchanged; the cache file is still
    // deleted.
    runCatching {
        context.contentResolver.openInputStream(uri)!!.use { i -> FileOutputStream(file).use { o -> i.copyTo(o) } }
        avatarUrl.value = app.uploads.upload(file, context.contentResolver.getType(uri) ?: "image/jpeg").optString("url")
    }
    file.delete()
}
