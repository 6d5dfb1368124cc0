/*
 * Fetches the repo list from the API and stores it in the shared repos state.
 */
package dev.fenlevio.app.ui

import androidx.compose.runtime.MutableState
import dev.fenlevio.app.data.SeafileApi
import dev.fenlevio.app.data.SfRepo

internal class LoadRepos(private val api: SeafileApi, private val repos: MutableState<List<SfRepo>>) {
    suspend operator fun invoke() {repos.value = api.repos()}
}
