/*
 * Menu action that flips the mute setting of one chat in chatPrefs, then clears menuChatId so the
 * chat-row menu closes.
 */
package dev.fenlevio.app.ui

import androidx.compose.runtime.MutableState

import dev.fenlevio.app.AppState
import dev.fenlevio.app.data.ChatSummary

internal class MuteChatAction(
    private val app: AppState,
    private val chat: ChatSummary,
    private val menuChatId: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        app.chatPrefs.toggleMute(chat.id)
        menuChatId.value = ""
    }
}
