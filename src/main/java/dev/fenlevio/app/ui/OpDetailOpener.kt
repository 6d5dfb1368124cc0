package dev.fenlevio.app.ui

import androidx.compose.runtime.MutableState
import dev.fenlevio.app.data.OpApi
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Loads the full work package [w] into [detail], tracking loading and error state.
 */
class OpDetailOpener(
    private val api: OpApi,
    private val w: JSONObject,
    private val detail: MutableState<JSONObject?>,
    private val scope: CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // detail is assigned only after workPackage returns, so a failing fetch leaves the
        // previous detail.
        runOp(scope, loading, error) { detail.value = api.workPackage(OpApi.idOf(w)) }
    }
}
