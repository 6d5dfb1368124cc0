package dev.fenlevio.app.ui

import androidx.compose.runtime.MutableState
import dev.fenlevio.app.data.OpApi
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * «Создать» в диалоге новой задачи: busy — флаг диалога, result — задачи проекта, status — href типа.
 */
class SuperAppsLambda29(
    val loading: MutableState<Boolean>,
    val error: MutableState<String?>,
    val api: OpApi,
    val payload: JSONObject,
    val busy: MutableState<Boolean>,
    val scope: CoroutineScope,
    val result: MutableState<List<JSONObject>>,
    val status: MutableState<String?>
) : Function1<String, Unit> {
    override fun invoke(p1: String) {
        return superAppsLambda29(loading, error, api, payload, busy, scope, result, status, p1)
    }
}
