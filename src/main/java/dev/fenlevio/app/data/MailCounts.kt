/*
 * Holds two String-keyed Int maps, unread and total; equality compares their contents.
 */
package dev.fenlevio.app.data

data class MailCounts(
    val unread: Map<String, Int>,
    val total: Map<String, Int>,
)
