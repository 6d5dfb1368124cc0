/*
 * Clears the shown error, then runs reload with the API and the query, sort and users states,
 * passing the states themselves so reload reads their current values.
 */
package dev.fenlevio.app.ui

import androidx.compose.runtime.MutableState
import dev.fenlevio.app.data.AdminApi
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

suspend fun adminReload(
    scope: CoroutineScope,
    error: MutableState<String>,
    admin: AdminApi,
    query: MutableState<String>,
    sortBy: MutableState<String>,
    sortDir: MutableState<String>,
    users: MutableState<List<JSONObject>?>,
) {
    // Same reload as adminSearchReload, but with no delay before it.
    error.value = ""
    reload(scope, error, admin, query, sortBy, sortDir, users)
}
