package dev.fenlevio.app.ui

import androidx.compose.runtime.MutableState

import dev.fenlevio.app.data.Message

/** Show receipts for a message (group chats only). */
internal class ShowReceiptsAction(
    private val isGroup: Boolean,
    private val msg: Message,
    private val receiptsMsg: MutableState<Message?>,
) : () -> Unit {
    override fun invoke() {
        // Outside group chats the tap does nothing and receiptsMsg keeps its value.
        if (isGroup) receiptsMsg.value = msg
    }
}
