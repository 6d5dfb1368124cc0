package dev.fenlevio.app.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import dev.fenlevio.app.data.OpApi
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Содержимое списка проектов: items — задачи, payload — открытый проект (null в корне), sections —
 * его подпроекты; expanded, page и visible — все проекты, стек открытых и строка поиска.
 */
class SuperAppsLambda27(
    val items: List<JSONObject>,
    val payload: JSONObject?,
    val sections: List<JSONObject>,
    val loading: MutableState<Boolean>,
    val error: MutableState<String?>,
    val selected: MutableState<JSONObject?>,
    val expanded: MutableState<List<JSONObject>>,
    val scope: CoroutineScope,
    val api: OpApi,
    val page: MutableState<List<JSONObject>>,
    val visible: MutableState<String>,
    val onRetry: () -> Unit
) : Function1<LazyListScope, Unit> {
    override fun invoke(p1: LazyListScope) {
        return superAppsLambda27(items, payload, sections, loading, error, selected, expanded, scope, api, page, visible, onRetry, p1)
    }
}
