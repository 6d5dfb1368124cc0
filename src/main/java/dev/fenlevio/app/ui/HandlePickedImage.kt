/*
 * Runs the image upload on the IO dispatcher and records the result in the page draft, or in the
 * error state if it fails.
 */
package dev.fenlevio.app.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import dev.fenlevio.app.AppState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Upload the picked image and store its URL in the draft. */
internal suspend fun handlePickedImage(context: Context, app: AppState, uri: Uri, draft: PageDraft, error: MutableState<String>) {
    // runCatching catches any exception from the upload, so uploading is reset to false whether it
    // succeeds or fails.
    runCatching { withContext(Dispatchers.IO) { uploadPickedImage(context, app, uri) } }
        .onSuccess { url ->
            draft.imageUrl = url; draft.uploading = false
        }
        .onFailure {
            // The failure's own message is dropped, and only the fixed text reaches error.
            draft.uploading = false; error.value = "Не удалось загрузить изображение"
        }
}
