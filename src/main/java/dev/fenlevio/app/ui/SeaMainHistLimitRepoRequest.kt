package dev.fenlevio.app.ui

import dev.fenlevio.app.data.SfRepo

/** Selects a library for the history limit setting and closes the menu. */
class SeaMainHistLimitRepoRequest(
    private val r: SfRepo,
    private val menuKey: androidx.compose.runtime.MutableState<String>,
    private val histLimitFor: androidx.compose.runtime.MutableState<Pair<String, String>?>,
) {
    fun invoke() {
        menuKey.value = ""
        // The pair holds the library id first, then the name shown with the history limit setting.
        histLimitFor.value = r.id to r.name
    }
}
