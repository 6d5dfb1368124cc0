package dev.fenlevio.app.ui

import androidx.compose.runtime.MutableState

/** Close the menu: the chat-row menu (menuChatId) or the message menu (menuMsgId). */
internal class CloseMenuAction(
    private val menuId: MutableState<String>,
) : () -> Unit {
    /**
     * Reply, Forward and Copy clear the id the same way.
     */
    override fun invoke() {
        // Same reset that the pin, mute, decoy and delete actions perform.
        menuId.value = ""
    }
}
