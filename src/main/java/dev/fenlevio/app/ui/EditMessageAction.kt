/*
 * Puts the composer into edit mode for one message, dropping any reply target and closing the
 * message menu.
 */
package dev.fenlevio.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import dev.fenlevio.app.data.Message

class EditMessageAction(
    private val msg: Message,
    private val editingState: MutableState<Message?>,
    private val replyToState: MutableState<Message?>,
    private val inputState: MutableState<TextFieldValue>,
    private val menuMsgIdState: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        editingState.value = msg
        replyToState.value = null
        // The draft gets only the body parsed out of the stored content, not the raw decorated
        // text.
        setDraft(inputState, parseDecorated(msg.content).body)
        menuMsgIdState.value = ""
    }
}
