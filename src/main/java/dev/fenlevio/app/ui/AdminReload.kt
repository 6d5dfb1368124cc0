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
    val found = admin.users(q, by, dir)
    // A reply for a query or sort that has changed since is dropped; the newer load fills the list.
    if (q == query.value.trim() && by == sortBy.value && dir == sortDir.value) users.value = found
}

/**
 * Перечитывает список в [scope] экрана. Ошибку ставит при своей неудаче, но не стирает: ошибка удаления,
 * создания или сохранения, после которых список перечитывается, остаётся; стирают её перезагрузки экрана
 * (adminReload, adminSearchReload). При неудаче строки остаются прежними, под текстом ошибки.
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
        runCatching { withContext(Dispatchers.IO) { reloadAdminUsers(admin, query, sortBy, sortDir, users) } }
            .onFailure { error.value = it.message ?: "Ошибка" }
    }
}
