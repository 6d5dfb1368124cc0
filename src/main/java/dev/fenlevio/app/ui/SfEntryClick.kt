/*
 * Handles a tap on an entry by moving one level down into it and reloading the listing for the new
 * path.
 */
package dev.fenlevio.app.ui

import androidx.compose.runtime.MutableState
import dev.fenlevio.app.data.SeafileApi
import dev.fenlevio.app.data.SfEntry
import kotlinx.coroutines.CoroutineScope

class SfEntryClick(
    private val entry: SfEntry,
    private val pathState: MutableState<String>,
    private val api: SeafileApi,
    private val ridState: MutableState<String>,
    private val entriesState: MutableState<List<SfEntry>>,
    private val scope: CoroutineScope,
    private val loadingState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // The path is changed first so the listing below reads the child path; ridState is read
        // when the coroutine body runs.
        pathState.value = sfChild(pathState.value, entry.name)
        scope.runLoading(loadingState) {
            entriesState.value = api.listDir(ridState.value, pathState.value)
        }
    }
}
