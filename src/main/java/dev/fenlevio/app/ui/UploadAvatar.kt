/*
 * Copies the picked image into a cache file, uploads it, sets the returned url as the avatar, then
 * stores the server's avatar_url in state.
 */
package dev.fenlevio.app.ui

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import dev.fenlevio.app.AppState

import java.io.File
import java.io.FileOutputStream

internal suspend fun uploadAvatar(
    ctx: Context,
    uri: Uri,
    app: AppState,
    avatarUrl: MutableState<String?>,
) {
    // Any failure, including a null input stream, is swallowed, so avatarUrl keeps its old value.
    runCatching {
        val f = File(ctx.cacheDir, "avatar_${System.currentTimeMillis()}.jpg")
        ctx.contentResolver.openInputStream(uri)!!.use { ins ->
            FileOutputStream(f).use { out -> ins.copyTo(out) }
        }
        val mime = ctx.contentResolver.getType(uri) ?: "image/jpeg"
        val up = app.uploads.upload(f, mime)
        val url = up.optString("url")
        val me = app.auth.setAvatar(url)
        avatarUrl.value = me.optString("avatar_url")
        f.delete()
    }
}
