/*
 * Downloads one file of the current library into the app cache directory under bareName and
 * returns that file.
 */
package dev.fenlevio.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import dev.fenlevio.app.data.SeafileApi
import java.io.File

internal class FetchFileToCache(
    private val api: SeafileApi,
    private val fullPath: String,
    private val context: Context,
    private val bareName: String,
    private val repoId: MutableState<String>,
) {
    suspend operator fun invoke(): File {
        // repoId is read when invoke runs, so the library selected at that moment is used, not the
        // one at construction.
        val url = api.fileDownloadUrl(repoId.value, fullPath)
        val file = File(context.cacheDir, bareName)
        api.fetchToFile(url, file)
        return file
    }
}
