/*
 * Pairs a MailMsg list with an Int total that is its own field, so it need not equal
 * messages.size.
 */
package dev.fenlevio.app.data

data class MailPage(
    val messages: List<MailMsg>,
    val total: Int,
)
