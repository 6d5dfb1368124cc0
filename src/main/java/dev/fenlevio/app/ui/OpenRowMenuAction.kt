/*
 * A no-argument callback that shows the row menu by setting its flag true.
 */
package dev.fenlevio.app.ui

import androidx.compose.runtime.MutableState

/** Открыть row-menu. */
internal class OpenRowMenuAction(private val rowMenu: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        rowMenu.value = true
    }
}
