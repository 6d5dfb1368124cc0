/*
 * Sends the user's settings through updateUserRequest off the main thread, stores any failure
 * message in the shared error state, then reloads the user list with the shared query and sort
 * states.
 */
package dev.fenlevio.app.ui

import androidx.compose.runtime.MutableState
import dev.fenlevio.app.data.AdminApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun saveUserSettingsAndReload(
    admin: AdminApi,
    uid: String,
    name: String,
    lg: String,
    act: Boolean,
    mods: String,
    mailLg: String,
    filesLg: String,
    setError: MutableState<String>,
    scope: CoroutineScope,
    query: MutableState<String>,
    sortBy: MutableState<String>,
    sortDir: MutableState<String>,
    users: MutableState<List<JSONObject>?>,
) {
    runCatching { withContext(Dispatchers.IO) { updateUserRequest(admin, uid, name, lg, act, mods, mailLg, filesLg) } }
        .onFailure { setError.value = it.message ?: "Ошибка" }
    // The reload runs after a failed update too, and success shows no toast.
    reload(scope, setError, admin, query, sortBy, sortDir, users)
}
