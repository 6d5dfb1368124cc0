/*
 * A no-argument callback that hands its bound message to onOpen.
 */
package dev.fenlevio.app.ui

import dev.fenlevio.app.data.MailMsg

/** Открыть сообщение по тапу. */
internal class OpenMessageAction(private val onOpen: (MailMsg) -> Unit, private val msg: MailMsg) : () -> Unit {
    override fun invoke() {
        onOpen(msg)
    }
}
