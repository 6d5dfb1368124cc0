package dev.fenlevio.app.ui

import dev.fenlevio.app.AppState
import dev.fenlevio.app.data.ChatSummary

/**
 * Any failure from setTitle is swallowed; the result tells the caller whether the title was saved.
 */
suspend fun setChatTitle(app: AppState, chat: ChatSummary, newTitle: String): Boolean =
    runCatching { app.chats.setTitle(chat.id, newTitle) }.isSuccess
