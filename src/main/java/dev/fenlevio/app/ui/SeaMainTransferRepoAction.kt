/*
 * Calls transferRepo for rid and email, then refetches the library list into repos; a thrown error
 * skips the refresh.
 */
package dev.fenlevio.app.ui

import dev.fenlevio.app.data.SeafileApi
import dev.fenlevio.app.data.SfRepo

class SeaMainTransferRepoAction(
    private val api: SeafileApi,
    private val rid: String,
    private val email: String,
    private val repos: androidx.compose.runtime.MutableState<List<SfRepo>>,
) {
    suspend fun invoke() {
        api.transferRepo(rid, email)
        repos.value = api.repos()
    }
}
