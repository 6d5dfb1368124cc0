package dev.fenlevio.app.ui

import androidx.compose.runtime.MutableState
import dev.fenlevio.app.data.AdminApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Reloads the admin user list with the current query/sort. */
private suspend fun reloadAdminUsers(
    admin: AdminApi,
    query: MutableState<String>,
    sortBy: MutableState<String>,
    sortDir: MutableState<String>,
    users: MutableState<List<JSONObject>?>,
) {
    // Only the query is trimmed; sort field and direction are passed exactly as stored.
    val q = query.value.trim()
    val by = sortBy.value
    val dir = sortDir.value
    users.value = admin.users(q, by, dir)
}

/**
 * Перечитывает список в [scope] экрана, сначала стирая прошлую ошибку. При неудаче строки остаются
 * прежними, под текстом ошибки.
 */
fun reload(
    scope: CoroutineScope,
    error: MutableState<String>,
    admin: AdminApi,
    query: MutableState<String>,
    sortBy: MutableState<String>,
    sortDir: MutableState<String>,
    users: MutableState<List<JSONObject>?>,
) {
    scope.launch {
        error.value = ""
        runCatching { withContext(Dispatchers.IO) { reloadAdminUsers(admin, query, sortBy, sortDir, users) } }
            .onFailure { error.value = it.message ?: "Ошибка" }
    }
}
