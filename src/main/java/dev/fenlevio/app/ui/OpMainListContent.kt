package dev.fenlevio.app.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import dev.fenlevio.app.data.OpApi
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Содержимое списка проектов: tasks — задачи, current — открытый проект (null в корне), children —
 * его подпроекты; allProjects, stack и query — все проекты, стек открытых и строка поиска.
 */
class OpMainListContent(
    val tasks: List<JSONObject>,
    val current: JSONObject?,
    val children: List<JSONObject>,
    val loading: MutableState<Boolean>,
    val error: MutableState<String?>,
    val detail: MutableState<JSONObject?>,
    val allProjects: MutableState<List<JSONObject>>,
    val scope: CoroutineScope,
    val api: OpApi,
    val stack: MutableState<List<JSONObject>>,
    val query: MutableState<String>,
    val onLogout: () -> Unit
) : Function1<LazyListScope, Unit> {
    override fun invoke(list: LazyListScope) {
        opMainListContent(tasks, current, children, loading, error, detail, allProjects, scope, api, stack, query, onLogout, list)
    }
}
