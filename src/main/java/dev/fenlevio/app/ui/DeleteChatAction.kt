/*
 * Menu action that closes the chat-row menu at once and then, in a coroutine, deletes the chat and
 * reloads the chat and request lists into the given states.
 */
package dev.fenlevio.app.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import dev.fenlevio.app.AppState
import dev.fenlevio.app.data.ChatRequest
import dev.fenlevio.app.data.ChatSummary

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DeleteChatAction(
    private val scope: CoroutineScope,
    private val menuChatId: MutableState<String>,
    private val app: AppState,
    private val chat: ChatSummary,
    private val chats: MutableState<List<ChatSummary>>,
    private val requests: MutableState<List<ChatRequest>>,
    private val error: MutableState<String?>,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        // The menu is cleared synchronously, before the coroutine starts, so it closes even while
        // the delete is still pending.
        menuChatId.value = ""
        scope.launch {
            // A failed delete is ignored; the list is reloaded either way.
            runCatching { app.chats.deleteChat(chat.id) }
            reloadChatList(app, chats, requests, error, context)
        }
    }
}
