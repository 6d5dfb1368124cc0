/*
 * Accepts one incoming chat request when invoked as a no-argument callback, launching the work in
 * the given coroutine scope. The server call's outcome is held, the chat list is reloaded whatever
 * happened, and only after that reload is the accepted chat opened or the error state set.
 */
package dev.fenlevio.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import dev.fenlevio.app.AppState
import dev.fenlevio.app.data.ChatRequest
import dev.fenlevio.app.data.ChatSummary
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ChatListScreenAcceptRequest(
    private val scope: CoroutineScope,
    private val onOpenChat: (ChatSummary) -> Unit,
    private val app: AppState,
    private val request: ChatRequest,
    private val chats: MutableState<List<ChatSummary>>,
    private val requests: MutableState<List<ChatRequest>>,
    private val error: MutableState<String?>,
    private val context: Context
) : Function0<Unit> {
    override fun invoke() {
        scope.launch {
            // A failure from acceptRequest is shown under the list, which is still reloaded.
            val result = runCatching { app.chats.acceptRequest(request.id) }
            // Cancellation is rethrown so a cancelled scope stops here, rather than reloading and
            // reporting the cancellation as a failed accept.
            result.exceptionOrNull()?.let { if (it is CancellationException) throw it }
            reloadChatList(app, chats, requests, error, context)
            result.onSuccess { onOpenChat(it) }.onFailure { error.value = "Не удалось принять запрос: ${it.message}" }
        }
    }
}
