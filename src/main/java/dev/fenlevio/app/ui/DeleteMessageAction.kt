package dev.fenlevio.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import dev.fenlevio.app.AppState
import dev.fenlevio.app.data.ChatSummary
import dev.fenlevio.app.data.Message
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class DeleteMessageAction(
    private val scope: CoroutineScope,
    private val msg: Message,
    private val app: AppState,
    private val chat: ChatSummary,
    private val messages: SnapshotStateList<Message>,
    private val menuMsgIdState: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // The message below is marked deleted at once, without waiting; if this call fails, it
            // is put back as it was.
            runCatching {
                app.chats.deleteMessage(chat.id, msg.id)
            }.onFailure { replaceMsg(messages, msg) }
        }
        replaceMsg(messages, msg.copy(isDeleted = true))
        menuMsgIdState.value = ""
    }
}
