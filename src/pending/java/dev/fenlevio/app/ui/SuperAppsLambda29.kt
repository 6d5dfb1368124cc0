package dev.fenlevio.app.ui

import androidx.compose.runtime.MutableState
import dev.fenlevio.app.data.OpApi
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * loading and busy share a type, as do error, result and status; a swap still compiles.
 */
class SuperAppsLambda29(
    val loading: MutableState<Boolean>,
    val error: MutableState<String?>,
    val api: OpApi,
    val payload: JSONObject,
    val busy: MutableState<Boolean>,
    val scope: CoroutineScope,
    val result: MutableState<String?>,
    val status: MutableState<String?>
) : Function1<String, Unit> {
    override fun invoke(p1: String) {
        return superAppsLambda29(loading, error, api, payload, busy, scope, result, status, p1)
    }
}
