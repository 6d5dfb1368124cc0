/*
 * Admin-screen actions on one user: changing a password, deleting, updating, saving settings and
 * ending other sessions. changePassword and deleteAndReload run their AdminApi call on
 * Dispatchers.IO and write any failure message into the shared error state. The submit functions
 * first clear detailUser to close the card, then launch the work in the screen's scope. The query,
 * sort and user-list states are passed through so the list can be re-read after a change.
 */
package dev.fenlevio.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import dev.fenlevio.app.data.AdminApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Change password. */
suspend fun changePassword(admin: AdminApi, id: String, pw: String, error: MutableState<String>) {
    // A failure is not rethrown: its message goes to error, or the fixed fallback text when the
    // message is null.
    runCatching { withContext(Dispatchers.IO) { admin.setPassword(id, pw) } }
        .onFailure { e -> error.value = e.message ?: "Ошибка" }
}

/** Delete user then reload list. */
suspend fun deleteAndReload(
    admin: AdminApi,
    id: String,
    error: MutableState<String>,
    scope: CoroutineScope,
    query: MutableState<String>,
    sortBy: MutableState<String>,
    sortDir: MutableState<String>,
    users: MutableState<List<JSONObject>?>
) {
    runCatching { withContext(Dispatchers.IO) { admin.deleteUser(id) } }
        .onFailure { e -> error.value = e.message ?: "Ошибка" }
    // The reload follows even when the delete failed, because onFailure only records the error and
    // does not stop execution.
    reload(scope, error, admin, query, sortBy, sortDir, users)
}

/** Submit user update request. */
suspend fun updateUserRequest(
    admin: AdminApi,
    uid: String?,
    name: String,
    lg: String,
    act: Boolean,
    mods: String,
    mailLg: String,
    filesLg: String
) {
    // Unlike the other helpers, this one has no runCatching, so a null uid (from !!) or an API
    // failure propagates to the caller.
    admin.updateUser(uid!!, name, lg, act, mods, mailLg, filesLg)
}

/** Сохранение карточки пользователя: закрывает её и сохраняет в [scope] экрана, потом перечитывает список. */
internal fun submitUserForm(
    scope: CoroutineScope,
    detailUser: MutableState<JSONObject?>,
    admin: AdminApi,
    uid: String,
    error: MutableState<String>,
    query: MutableState<String>,
    sortBy: MutableState<String>,
    sortDir: MutableState<String>,
    users: MutableState<List<JSONObject>?>,
    name: String,
    lg: String,
    act: Boolean,
    mods: String,
    mailLg: String,
    filesLg: String,
) {
    // Clearing the card first closes it at once, without waiting for the save to finish.
    detailUser.value = null
    // launch returns immediately; the same scope is handed on so the follow-up reload runs there
    // too.
    scope.launch { saveUserSettingsAndReload(admin, uid, name, lg, act, mods, mailLg, filesLg, error, scope, query, sortBy, sortDir, users) }
}

/** Завершить другие сеансы пользователя: карточка закрывается, итог — тостом или ошибкой. */
internal fun submitLogoutOtherSessions(
    scope: CoroutineScope,
    detailUser: MutableState<JSONObject?>,
    admin: AdminApi,
    uid: String,
    context: Context,
    error: MutableState<String>,
) {
    detailUser.value = null
    // The result is reported asynchronously, after the card has already closed.
    scope.launch { logoutOtherSessions(admin, uid, context, error) }
}
