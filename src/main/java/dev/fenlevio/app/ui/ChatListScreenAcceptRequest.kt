package dev.fenlevio.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import dev.fenlevio.app.AppState
import dev.fenlevio.app.data.ChatRequest
import dev.fenlevio.app.data.ChatSummary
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
            // Any failure from acceptRequest becomes null, yet the list is still reloaded.
            val summary = runCatching { app.chats.acceptRequest(request.id) }.getOrNull()
            reloadChatList(app, chats, requests, error, context)
            // The chat opens only after the reload and only if accepting succeeded.
            if (summary != null) onOpenChat(summary)
        }
    }
}
