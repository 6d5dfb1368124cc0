package dev.fenlevio.app.ui

import androidx.compose.runtime.MutableState

import dev.fenlevio.app.data.Message

/** Start replying to a message (clears editing, closes the menu). */
internal class ReplyAction(
    private val msg: Message,
    private val replyTo: MutableState<Message?>,
    private val editing: MutableState<Message?>,
    private val menuMsgId: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        replyTo.value = msg
        // Replying and editing are exclusive, so starting a reply drops any edit in progress.
        editing.value = null
        menuMsgId.value = ""
    }
}
