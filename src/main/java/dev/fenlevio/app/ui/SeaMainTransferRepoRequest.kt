package dev.fenlevio.app.ui

import dev.fenlevio.app.data.SfRepo

/** Selects a library for ownership transfer and closes the menu. */
class SeaMainTransferRepoRequest(
    private val r: SfRepo,
    private val menuKey: androidx.compose.runtime.MutableState<String>,
    private val transferFor: androidx.compose.runtime.MutableState<Pair<String, String>?>,
) {
    /**
     * The pair holds the library id first, then the name shown in the transfer step.
     */
    fun invoke() { menuKey.value = ""; transferFor.value = r.id to r.name }
}
