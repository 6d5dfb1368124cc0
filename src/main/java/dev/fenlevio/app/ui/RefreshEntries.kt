/*
 * Reloads the entry list for the current library and path. Both states are read at call time, so
 * it follows any navigation since construction.
 */
package dev.fenlevio.app.ui

import androidx.compose.runtime.MutableState
import dev.fenlevio.app.data.SeafileApi
import dev.fenlevio.app.data.SfEntry

internal class RefreshEntries(
    private val api: SeafileApi,
    private val repoId: MutableState<String>,
    private val path: MutableState<String>,
    private val entries: MutableState<List<SfEntry>>,
) {
    suspend operator fun invoke() {entries.value = api.listDir(repoId.value, path.value)}
}
