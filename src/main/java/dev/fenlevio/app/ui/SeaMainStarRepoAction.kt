/*
 * Runs the shared star toggle on a library's root from its menu, passing it the starred set, the
 * scope and the status flags.
 */
package dev.fenlevio.app.ui

import dev.fenlevio.app.data.SeafileApi
import dev.fenlevio.app.data.SfRepo

/** Toggles the star on the library root "/" and closes the menu. */
class SeaMainStarRepoAction(
    private val r: SfRepo,
    private val menuKey: androidx.compose.runtime.MutableState<String>,
    private val repoId: androidx.compose.runtime.MutableState<String>,
    private val api: SeafileApi,
    private val starred: androidx.compose.runtime.MutableState<Set<String>>,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val loading: androidx.compose.runtime.MutableState<Boolean>,
    private val error: androidx.compose.runtime.MutableState<String>,
) {
    fun invoke() {
        // repoId becomes r.id first because the helper is given the holder rather than an id, so
        // the open library changes too.
        menuKey.value = ""; repoId.value = r.id
        seaMainToggleStar(api, starred, repoId, scope, loading, error, "/")
    }
}
