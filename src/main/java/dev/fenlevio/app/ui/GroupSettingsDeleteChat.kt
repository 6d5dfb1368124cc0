package dev.fenlevio.app.ui

import dev.fenlevio.app.AppState
import dev.fenlevio.app.data.ChatSummary

suspend fun deleteChat(app: AppState, chat: ChatSummary, onDeleted: () -> Unit) {
    // Runs only when deleteChat succeeds; after a failure the chat still exists and its settings stay.
    if (runCatching { app.chats.deleteChat(chat.id) }.isSuccess) onDeleted()
}
