package dev.fenlevio.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

import dev.fenlevio.app.data.Message

/** Copy the parsed body of a message to the clipboard and close the menu. */
internal class CopyAction(
    private val clipboard: ClipboardManager,
    private val msg: Message,
    private val menuMsgId: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Copies only the body returned by parseDecorated, not the raw msg.content.
        clipboard.setText(AnnotatedString(parseDecorated(msg.content).body))
        menuMsgId.value = ""
    }
}
