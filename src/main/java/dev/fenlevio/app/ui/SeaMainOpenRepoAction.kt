/*
 * Binds one library to the main screen's shared state, so a row can open it with a no-argument
 * call. The state holders, API client, coroutine scope and the loading and error flags are held
 * only to be passed on.
 */
package dev.fenlevio.app.ui

import dev.fenlevio.app.data.SeafileApi
import dev.fenlevio.app.data.SfEntry
import dev.fenlevio.app.data.SfRepo

/** Opens a library. */
class SeaMainOpenRepoAction(
    private val r: SfRepo,
    private val repoId: androidx.compose.runtime.MutableState<String>,
    private val repoName: androidx.compose.runtime.MutableState<String>,
    private val repoRO: androidx.compose.runtime.MutableState<Boolean>,
    private val path: androidx.compose.runtime.MutableState<String>,
    private val query: androidx.compose.runtime.MutableState<String>,
    private val api: SeafileApi,
    private val entries: androidx.compose.runtime.MutableState<List<SfEntry>>,
    private val starred: androidx.compose.runtime.MutableState<Set<String>>,
    private val sharedPaths: androidx.compose.runtime.MutableState<Set<String>>,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val loading: androidx.compose.runtime.MutableState<Boolean>,
    private val error: androidx.compose.runtime.MutableState<String>,
) {
    fun invoke() {
        // Passes everything unchanged to seaMainOpenRepo, whose positional order puts the library
        // last rather than first as in the constructor.
        seaMainOpenRepo(repoId, repoName, repoRO, path, query, api, entries, starred, sharedPaths, scope, loading, error, r)
    }
}
