/*
 * Adapts a per-contact content type function to an index-based one via items[i].
 */
package dev.fenlevio.app.ui

import dev.fenlevio.app.data.MailContact

internal class MailRecipientTypeFn(private val contentType: Function1<MailContact, Any?>, private val items: List<MailContact>) : Function1<Int, Any?> {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
