/*
 * Blocks one chat request, then reloads the chat list through the same reloadChatList that the
 * other chat-list helpers use.
 */
package dev.fenlevio.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import dev.fenlevio.app.AppState
import dev.fenlevio.app.data.ChatRequest
import dev.fenlevio.app.data.ChatSummary

internal class ChatListScreenBlockRequest(
    private val app: AppState,
    private val request: ChatRequest,
    private val chats: MutableState<List<ChatSummary>>,
    private val requests: MutableState<List<ChatRequest>>,
    private val error: MutableState<String?>,
    private val context: Context
) {
    /**
     * Nothing here catches errors, so an exception from blockRequest reaches the caller and the
     * reload is skipped.
     */
    suspend fun blockAndReload() {
        app.chats.blockRequest(request.id)
        reloadChatList(app, chats, requests, error, context)
    }
}
