package dev.fenlevio.app.ui

import dev.fenlevio.app.AppState
import dev.fenlevio.app.data.SfRepo

/** Toggles the library root in the file decoy and closes the menu. */
class SeaMainDecoyRepoAction(
    private val app: AppState,
    private val r: SfRepo,
    private val menuKey: androidx.compose.runtime.MutableState<String>,
) {
    /**
     * The decoy key is the library id, a space, then the root path "/".
     */
    fun invoke() { menuKey.value = ""; app.chatPrefs.toggleFileDecoy("${r.id} /") }
}
