/*
 * Turns each text change into a call to opSearchQueryChange, passing the captured query, api,
 * page, result states, onResult callback and selection set, with the new text last.
 */
package dev.fenlevio.app.ui

import androidx.compose.runtime.MutableState
import dev.fenlevio.app.data.OpApi
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

class OpSearchQueryChange(
    val query: MutableState<String>,
    val api: OpApi,
    val page: Int,
    val results: MutableState<List<JSONObject>>,
    val scope: CoroutineScope,
    val loading: MutableState<Boolean>,
    val error: MutableState<String?>,
    val onResult: (List<JSONObject>) -> Unit,
    val selected: MutableState<Set<Int>>
) : Function1<String, Unit> {
    /**
     * page is a plain Int captured by value, so every call from this instance uses the same page
     * number.
     */
    override fun invoke(text: String) {
        opSearchQueryChange(query, api, page, results, scope, loading, error, onResult, selected, text)
    }
}
