/*
 * Copies the picked image to a cache file, uploads it, and saves the returned URL as the group
 * avatar.
 */
package dev.fenlevio.app.ui

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import dev.fenlevio.app.AppState
import dev.fenlevio.app.data.ChatSummary

import java.io.File

suspend fun uploadGroupAvatar(
    context: Context,
    uri: Uri,
    app: AppState,
    chat: ChatSummary,
    groupAvatar: MutableState<String>,
) {
    val tmp = File(context.cacheDir, "grp_${System.currentTimeMillis()}.jpg")
    runCatching {
        context.contentResolver.openInputStream(uri)!!.use { input ->
            tmp.outputStream().use { output -> input.copyTo(output) }
        }
        // Falls back to image/jpeg when the resolver reports no type.
        val resp = app.uploads.upload(tmp, context.contentResolver.getType(uri) ?: "image/jpeg")
        val url = resp.optString("url")
        app.chats.setGroupAvatar(chat.id, url)
        groupAvatar.value = url
    }
    // Runs even when a step above fails, since runCatching swallows the error.
    tmp.delete()
}
