package dev.fenlevio.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import dev.fenlevio.app.data.AdminApi
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

class SuperAppsAdminScreen1ExternalSyntheticLambda13(
    val scope: CoroutineScope,
    val firstState: MutableState<JSONObject?>,
    val admin: AdminApi,
    val text: String,
    val context: Context,
    val secondState: MutableState<String>,
) : Function0<Unit> {
    override fun invoke() {
        // Runs on each call, passing the captured context and states through to runAdminRequest.
        runAdminRequest(scope, firstState, admin, text, context, secondState)
    }
}
