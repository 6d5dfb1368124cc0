package dev.fenlevio.app.ui

import dev.fenlevio.app.data.SfRepo

/** Selects a library for the links view and closes the menu. */
class SeaMainLinksRepoRequest(
    private val r: SfRepo,
    private val menuKey: androidx.compose.runtime.MutableState<String>,
    private val linksFor: androidx.compose.runtime.MutableState<Pair<String, String>?>,
) {
    /**
     * The pair holds the library id first, then the name for the links view.
     */
    fun invoke() { menuKey.value = ""; linksFor.value = r.id to r.name }
}
