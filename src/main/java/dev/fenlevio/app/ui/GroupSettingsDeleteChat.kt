package dev.fenlevio.app.ui

import dev.fenlevio.app.AppState
import dev.fenlevio.app.data.ChatSummary

suspend fun deleteChat(app: AppState, chat: ChatSummary, onDeleted: () -> Unit) {
    runCatching { app.chats.deleteChat(chat.id) }
    // Runs even when deleteChat throws, because that failure is swallowed above.
    onDeleted()
}
