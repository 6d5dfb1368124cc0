/*
 * Ends the user's other sessions off the main thread, toasting the returned count on success or
 * storing the failure message in the shared error state.
 */
package dev.fenlevio.app.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import dev.fenlevio.app.data.AdminApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun logoutOtherSessions(
    admin: AdminApi,
    uid: String?,
    context: Context,
    setError: MutableState<String>,
) {
    // A null uid throws inside runCatching, so it reaches setError instead of escaping.
    runCatching { withContext(Dispatchers.IO) { admin.logoutOthers(uid!!) } }
        .onSuccess { n ->
            Toast.makeText(context, "Завершено сеансов: $n", Toast.LENGTH_SHORT).show()
        }
        .onFailure { setError.value = it.message ?: "Ошибка" }
}
