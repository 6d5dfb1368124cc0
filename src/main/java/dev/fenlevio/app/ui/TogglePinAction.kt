/*
 * Menu action that toggles the pinned state of one message in the chat's preferences and then
 * clears the open menu id.
 */
package dev.fenlevio.app.ui

import androidx.compose.runtime.MutableState
import dev.fenlevio.app.AppState
import dev.fenlevio.app.data.ChatSummary
import dev.fenlevio.app.data.Message

class TogglePinAction(
    private val app: AppState,
    private val chat: ChatSummary,
    private val msg: Message,
    private val menuMsgIdState: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        app.chatPrefs.togglePinMsg(chat.id, msg.id)
        menuMsgIdState.value = ""
    }
}
