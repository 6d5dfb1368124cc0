package dev.fenlevio.app.ui

import androidx.compose.runtime.MutableState
import dev.fenlevio.app.data.OpApi
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * «Отправить» комментарий: page — id задачи, query — черновик, selected — на что отвечаем, results —
 * её активность.
 */
class SuperAppsLambda182(
    val scope: CoroutineScope,
    val loading: MutableState<Boolean>,
    val error: MutableState<String?>,
    val results: MutableState<List<JSONObject>>,
    val selected: MutableState<Pair<String, String>?>,
    val api: OpApi,
    val page: Int,
    val query: MutableState<String>
) : Function0<Unit> {
    override fun invoke() {
        return superAppsLambda182(scope, loading, error, results, selected, api, page, query)
    }
}
