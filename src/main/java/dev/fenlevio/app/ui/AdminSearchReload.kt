/*
 * Reloads the admin user list after an optional pause, first clearing the error state, then
 * handing the query, sort and users states to reload.
 */
package dev.fenlevio.app.ui

import androidx.compose.runtime.MutableState
import dev.fenlevio.app.data.AdminApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import org.json.JSONObject

suspend fun adminSearchReload(
    query: MutableState<String>,
    scope: CoroutineScope,
    error: MutableState<String>,
    admin: AdminApi,
    sortBy: MutableState<String>,
    sortDir: MutableState<String>,
    users: MutableState<List<JSONObject>?>,
) {
    // Debounce typing; a cleared query reloads at once.
    delay(if (query.value.isBlank()) 0L else 350L)
    // If the calling coroutine is cancelled during the delay, this step and the reload never run.
    error.value = ""
    reload(scope, error, admin, query, sortBy, sortDir, users)
}
