/*
 * Callback that records a chat id as the pending chat to open.
 */
package dev.fenlevio.app.ui

import dev.fenlevio.app.AppState

class PendingOpenChatSetter(
    private val app: AppState
) : Function1<String, Unit> {
    override fun invoke(chatId: String) {
        app.pendingOpenChatId.value = chatId
    }
}
