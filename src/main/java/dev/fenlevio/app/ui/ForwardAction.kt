package dev.fenlevio.app.ui

import androidx.compose.runtime.MutableState

import dev.fenlevio.app.data.Message

/** Start forwarding a message and close the menu. */
internal class ForwardAction(
    private val msg: Message,
    private val forwarding: MutableState<Message?>,
    private val menuMsgId: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // replyTo and editing are left as they are when forwarding starts.
        forwarding.value = msg
        menuMsgId.value = ""
    }
}
