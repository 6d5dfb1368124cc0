/*
 * Runs one upload of a picked file. It copies and uploads the file on the IO dispatcher and turns
 * any failure into an error message. It then clears the uploading marker, calls sfTransferDone
 * with nid and reloads the directory listing through runInScope.
 */
package dev.fenlevio.app.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import dev.fenlevio.app.data.SeafileApi
import dev.fenlevio.app.data.SfEntry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class PickerUploadTask(
    private val context: Context,
    private val nid: Int,
    private val name: String,
    private val uri: Uri,
    private val api: SeafileApi,
    private val repoId: MutableState<String>,
    private val path: MutableState<String>,
    private val error: MutableState<String>,
    private val uploading: MutableState<String?>,
    private val entries: MutableState<List<SfEntry>>,
    private val scope: CoroutineScope,
    private val loading: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        // runCatching keeps a failed upload from skipping the cleanup below; the fallback text is
        // used when the exception has no message.
        runCatching {
            withContext(Dispatchers.IO) {
                UploadPickedFile(context, name, uri, api, repoId, path)()
            }
        }.onFailure { error.value = it.message ?: "Не удалось загрузить" }
        uploading.value = null
        sfTransferDone(context, nid)
        // The reload runs on success and failure alike, so the list matches the server either way.
        runInScope(scope, loading, error) {
            RefreshEntries(api, repoId, path, entries).invoke()
        }
    }
}
