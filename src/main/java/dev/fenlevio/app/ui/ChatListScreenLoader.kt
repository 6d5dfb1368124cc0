/*
 * Gives the chat-list reload a suspend entry point bound to one set of app, list, request, error
 * and context values, and passes all the work to reloadChatList.
 */
package dev.fenlevio.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import dev.fenlevio.app.AppState
import dev.fenlevio.app.data.ChatRequest
import dev.fenlevio.app.data.ChatSummary

internal class ChatListScreenLoader(
    private val app: AppState,
    private val chats: MutableState<List<ChatSummary>>,
    private val requests: MutableState<List<ChatRequest>>,
    private val error: MutableState<String?>,
    private val context: Context
) {
    /**
     * Must run in a coroutine and adds no error handling of its own.
     */
    suspend fun load() {
        reloadChatList(app, chats, requests, error, context)
    }
}
