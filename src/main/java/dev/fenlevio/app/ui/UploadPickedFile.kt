/*
 * Copies a content URI into a cache file named name, uploads that file to the current library
 * path, then deletes the local copy.
 */
package dev.fenlevio.app.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import dev.fenlevio.app.data.SeafileApi
import java.io.File
import java.io.FileOutputStream

internal class UploadPickedFile(
    private val context: Context,
    private val name: String,
    private val uri: Uri,
    private val api: SeafileApi,
    private val repoId: MutableState<String>,
    private val path: MutableState<String>,
) {
    suspend operator fun invoke(): Boolean {
        val file = File(context.cacheDir, name)
        // The !! throws if the resolver returns no stream, so nothing is copied or uploaded.
        context.contentResolver.openInputStream(uri)!!.use { input ->
            FileOutputStream(file).use { output -> input.copyTo(output) }
        }
        api.upload(repoId.value, path.value, file)
        // The result only says whether the cache copy was deleted; if upload throws, this line is
        // skipped and the copy stays.
        return file.delete()
    }
}
