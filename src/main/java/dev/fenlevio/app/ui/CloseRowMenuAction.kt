/*
 * A no-argument callback that hides the row menu by setting its flag false.
 */
package dev.fenlevio.app.ui

import androidx.compose.runtime.MutableState

/** Закрыть row-menu. */
internal class CloseRowMenuAction(private val rowMenu: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        rowMenu.value = false
    }
}
