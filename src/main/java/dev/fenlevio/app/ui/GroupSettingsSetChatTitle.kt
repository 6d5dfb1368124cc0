package dev.fenlevio.app.ui

import dev.fenlevio.app.AppState
import dev.fenlevio.app.data.ChatSummary

/**
 * Any failure from setTitle is swallowed, and the caller gets no signal either way.
 */
suspend fun setChatTitle(app: AppState, chat: ChatSummary, newTitle: String) {
    runCatching { app.chats.setTitle(chat.id, newTitle) }
}
