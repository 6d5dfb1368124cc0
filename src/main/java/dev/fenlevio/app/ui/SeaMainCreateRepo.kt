/*
 * Creates the library first, then replaces repos with a fresh list; if creation throws, the list
 * stays unchanged.
 */
package dev.fenlevio.app.ui

import androidx.compose.runtime.MutableState
import dev.fenlevio.app.data.SeafileApi
import dev.fenlevio.app.data.SfRepo

/**
 * Создаёт библиотеку и перечитывает список библиотек.
 */
suspend fun seaMainCreateRepo(
    api: SeafileApi,
    name: String,
    repos: MutableState<List<SfRepo>>
) {
    api.createRepo(name)
    repos.value = api.repos()
}
