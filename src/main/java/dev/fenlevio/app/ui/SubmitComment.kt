/*
 * Submits a comment off the main thread with busy raised; on success it clears the draft and reply
 * target and reloads activities, and on failure it puts the message, or a fixed fallback, into
 * error.
 */
package dev.fenlevio.app.ui

import androidx.compose.runtime.MutableState
import dev.fenlevio.app.data.OpApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun submitComment(
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    api: OpApi,
    wpId: Int,
    body: String,
    comment: MutableState<String>,
    replyTo: MutableState<Pair<String, String>?>,
    scope: CoroutineScope,
    activities: MutableState<List<JSONObject>>,
) {
    busy.value = true
    error.value = null
    // runCatching turns an API failure into the onFailure branch instead of letting it escape, so
    // busy still gets reset below.
    runCatching { withContext(Dispatchers.IO) { api.addComment(wpId, body) } }
        .onSuccess {
            comment.value = ""
            replyTo.value = null
            reloadActivities(scope, api, wpId, activities)
        }
        .onFailure { error.value = it.message ?: "Ошибка" }
    busy.value = false
}
