package dev.fenlevio.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import dev.fenlevio.app.data.AdminApi
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

class SubmitLogoutOtherSessions(
    val scope: CoroutineScope,
    val detailUser: MutableState<JSONObject?>,
    val admin: AdminApi,
    val uid: String,
    val context: Context,
    val error: MutableState<String>,
) : Function0<Unit> {
    override fun invoke() {
        // Runs on each call, passing the captured context and states through to submitLogoutOtherSessions.
        submitLogoutOtherSessions(scope, detailUser, admin, uid, context, error)
    }
}
