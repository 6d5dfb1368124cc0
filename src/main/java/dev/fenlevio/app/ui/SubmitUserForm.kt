package dev.fenlevio.app.ui

import androidx.compose.runtime.MutableState
import dev.fenlevio.app.data.AdminApi
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

class SubmitUserForm(
    val scope: CoroutineScope,
    val detailUser: MutableState<JSONObject?>,
    val admin: AdminApi,
    val uid: String,
    val error: MutableState<String>,
    val query: MutableState<String>,
    val sortBy: MutableState<String>,
    val sortDir: MutableState<String>,
    val users: MutableState<List<JSONObject>?>,
) : Function6<String, String, Boolean, String, String, String, Unit> {
    override fun invoke(name: String, lg: String, act: Boolean, mods: String, mailLg: String, filesLg: String) {
        // The five form values and the flag are appended after the captured values in callback
        // order. The five String parameters can be transposed without any compile error.
        submitUserForm(scope, detailUser, admin, uid, error, query, sortBy, sortDir, users, name, lg, act, mods, mailLg, filesLg)
    }
}
