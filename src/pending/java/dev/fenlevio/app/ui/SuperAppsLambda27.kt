package dev.fenlevio.app.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import dev.fenlevio.app.data.OpApi
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * items, payload and sections are fixed at construction; page and visible are both Int states, so
 * their relative order matters.
 */
class SuperAppsLambda27(
    val items: List<JSONObject>,
    val payload: JSONObject,
    val sections: List<Any?>,
    val loading: MutableState<Boolean>,
    val error: MutableState<String?>,
    val selected: MutableState<JSONObject?>,
    val expanded: MutableState<Boolean>,
    val scope: CoroutineScope,
    val api: OpApi,
    val page: MutableState<Int>,
    val visible: MutableState<Int>,
    val onRetry: () -> Unit
) : Function1<LazyListScope, Unit> {
    override fun invoke(p1: LazyListScope) {
        return superAppsLambda27(items, payload, sections, loading, error, selected, expanded, scope, api, page, visible, onRetry, p1)
    }
}
