package dev.fenlevio.app.ui

import androidx.compose.runtime.MutableState
import dev.fenlevio.app.data.OpApi
import org.json.JSONObject

/**
 * Loads the work packages of the project [cur] into [tasks].
 */
fun loadOpTasks(
    api: OpApi,
    cur: JSONObject,
    tasks: MutableState<List<JSONObject>>,
) {
    // The list is replaced only after workPackages returns, so a failing call keeps the previous
    // tasks.
    tasks.value = api.workPackages(OpApi.idOf(cur))
}
