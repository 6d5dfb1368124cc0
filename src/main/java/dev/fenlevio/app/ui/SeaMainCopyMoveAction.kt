/*
 * Copies or moves one picked entry from the currently open library to a given library and
 * directory, then refreshes the visible listing.
 */
package dev.fenlevio.app.ui

import dev.fenlevio.app.data.SeafileApi
import dev.fenlevio.app.data.SfEntry

class SeaMainCopyMoveAction(
    private val rq: SfPickReq,
    private val api: SeafileApi,
    private val dstRepo: String,
    private val dstDir: String,
    private val repoId: androidx.compose.runtime.MutableState<String>,
    private val path: androidx.compose.runtime.MutableState<String>,
    private val entries: androidx.compose.runtime.MutableState<List<SfEntry>>,
) {
    suspend fun invoke() {
        if (rq.copy) api.copy(repoId.value, rq.path, dstRepo, dstDir, rq.isDir)
        else api.move(repoId.value, rq.path, dstRepo, dstDir, rq.isDir)
        // Runs only after the copy or move returns, so an exception leaves entries unchanged.
        entries.value = api.listDir(repoId.value, path.value)
    }
}
