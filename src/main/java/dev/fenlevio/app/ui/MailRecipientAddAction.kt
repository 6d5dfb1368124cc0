package dev.fenlevio.app.ui

import dev.fenlevio.app.data.MailContact

/** Passes the contact's e-mail to [onAdd]. */
internal class MailRecipientAddAction(
    private val onAdd: (String) -> Unit,
    private val contact: MailContact,
) : () -> Unit {
    /**
     * Reads the e-mail of the contact fixed at construction, on each call.
     */
    override operator fun invoke() { onAdd(contact.email) }
}
