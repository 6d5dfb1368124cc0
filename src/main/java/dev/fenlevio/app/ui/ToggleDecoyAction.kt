/*
 * Menu callback that clears the menu key, then toggles the file-decoy preference keyed by repo id,
 * a space, and the full path, e.g. "r1 /a.txt".
 */
package dev.fenlevio.app.ui

import androidx.compose.runtime.MutableState
import dev.fenlevio.app.AppState

internal class ToggleDecoyAction(
    private val app: AppState,
    private val full: String,
    private val menuKey: MutableState<String>,
    private val repoId: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        setMenuKey(menuKey, "")
        app.chatPrefs.toggleFileDecoy(getRepoId(repoId) + " " + full)
    }
}
