/*
 * Opens the chat-row menu for one chat by storing its id in menuChatId.
 */
package dev.fenlevio.app.ui

import androidx.compose.runtime.MutableState

import dev.fenlevio.app.data.ChatSummary

internal class OpenMenuAction(
    private val chat: ChatSummary,
    private val menuChatId: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        menuChatId.value = chat.id
    }
}
