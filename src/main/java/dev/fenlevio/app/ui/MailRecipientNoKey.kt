/*
 * Returns null for every contact, whatever its contents.
 */
package dev.fenlevio.app.ui

import dev.fenlevio.app.data.MailContact

internal object MailRecipientNoKey : Function1<MailContact, Any?> {
    override fun invoke(it: MailContact): Any? = null
}
