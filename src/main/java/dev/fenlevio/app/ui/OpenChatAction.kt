/*
 * Click handler that drops the chat's id from the localUnread set, a no-op if it is absent, then
 * passes the chat to onOpenChat.
 */
package dev.fenlevio.app.ui

import androidx.compose.runtime.MutableState

import dev.fenlevio.app.data.ChatSummary

internal class OpenChatAction(
    private val chat: ChatSummary,
    private val onOpenChat: (ChatSummary) -> Unit,
    private val localUnread: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        localUnread.value = localUnread.value - chat.id
        onOpenChat(chat)
    }
}
