/*
 * Creates a user through the admin API off the main thread, toasts the new login on success or
 * stores the failure message (falling back to a fixed text when null) in the shared error state,
 * then refreshes the user list using the shared query and sort states.
 */
package dev.fenlevio.app.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import dev.fenlevio.app.data.AdminApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun createUserAndReload(
    admin: AdminApi,
    login: String,
    pw: String,
    name: String,
    mods: String,
    context: Context,
    setError: MutableState<String>,
    scope: CoroutineScope,
    query: MutableState<String>,
    sortBy: MutableState<String>,
    sortDir: MutableState<String>,
    users: MutableState<List<JSONObject>?>,
) {
    runCatching { withContext(Dispatchers.IO) { admin.createUser(login, pw, name, mods) } }
        .onSuccess {
            Toast.makeText(context, "Пользователь @$login создан", Toast.LENGTH_SHORT).show()
        }
        .onFailure { setError.value = it.message ?: "Ошибка" }
    // This runs after success and failure alike, so the list always refreshes.
    reload(scope, setError, admin, query, sortBy, sortDir, users)
}
