package dev.fenlevio.app.ui

import androidx.compose.runtime.MutableState

private class CloseMenuAction(
    private val menuChatId: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Same reset that the pin, mute, decoy and delete actions perform.
        menuChatId.value = ""
    }
}
