/*
 * Copies the picked content URI into a cache file and uploads it with the app session. It then
 * returns the server's url field as an absolute URL.
 */
package dev.fenlevio.app.ui

import android.content.Context
import android.net.Uri
import dev.fenlevio.app.AppState
import dev.fenlevio.app.data.Attachment
import dev.fenlevio.app.data.UploadApi
import java.io.File
import java.io.FileOutputStream

internal suspend fun uploadPickedImage(context: Context, app: AppState, uri: Uri): String {
    val cr = context.contentResolver
    // The millisecond timestamp keeps files from different picks apart.
    val tmp = File(context.cacheDir, "ann_${System.currentTimeMillis()}")
    // The !! turns a null stream from the resolver into an exception.
    cr.openInputStream(uri)!!.use { input -> FileOutputStream(tmp).use { out -> input.copyTo(out) } }
    // When the resolver reports no MIME type, the file is sent as image/jpeg.
    val obj = UploadApi(app.session).upload(tmp, cr.getType(uri) ?: "image/jpeg")
    tmp.delete()
    return Attachment.absoluteUrl(obj.optString("url"))
}
