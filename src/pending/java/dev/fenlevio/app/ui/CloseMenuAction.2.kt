package dev.fenlevio.app.ui

import androidx.compose.runtime.MutableState

/** Close the message menu. */
private class CloseMenuAction(
    private val menuMsgId: MutableState<String>,
) : () -> Unit {
    /**
     * Reply, Forward and Copy clear the id the same way.
     */
    override fun invoke() { menuMsgId.value = "" }
}
