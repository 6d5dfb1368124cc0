/*
 * Renders the lazy-list row at a given index: it takes that task from items and shows it in
 * OpTaskRow with an OpDetailOpener as the tap handler, which shares the detail, loading and error
 * state and the coroutine scope.
 */
package dev.fenlevio.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import dev.fenlevio.app.data.OpApi
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class OpMainItemContent(
    private val items: List<JSONObject>,
    private val scope: CoroutineScope,
    private val api: OpApi,
    private val detail: MutableState<JSONObject?>,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val task = items[index]
        // Keyed on scope, api and task, so the opener survives recomposition and is rebuilt only
        // when one of them changes.
        val onTap = remember(scope, api, task) {
            OpDetailOpener(api, task, detail, scope, loading, error)
        }
        OpTaskRow(task, onTap)
    }
}
