/*
 * Click callback that marks one message as the one whose menu is open.
 */
package dev.fenlevio.app.ui

import androidx.compose.runtime.MutableState

import dev.fenlevio.app.data.Message

/** Open the menu for a message. */
internal class OpenMessageMenuAction(
    private val msg: Message,
    private val menuMsgId: MutableState<String>,
) : () -> Unit {
    override fun invoke() { menuMsgId.value = msg.id }
}
