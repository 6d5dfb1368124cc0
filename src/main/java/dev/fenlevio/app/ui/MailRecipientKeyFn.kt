/*
 * Adapts a per-contact key function to an index-based one by looking up items[i].
 */
package dev.fenlevio.app.ui

import dev.fenlevio.app.data.MailContact

internal class MailRecipientKeyFn(private val key: Function1<MailContact, Any?>, private val items: List<MailContact>) : Function1<Int, Any?> {
    override fun invoke(i: Int): Any? = key(items[i])
}
