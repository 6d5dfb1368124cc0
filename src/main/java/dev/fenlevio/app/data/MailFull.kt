/*
 * Message record carrying both plain and HTML bodies; attachments default to an empty list and
 * messageId has a default, so callers may omit both.
 */
package dev.fenlevio.app.data

data class MailFull(
    val id: String,
    val from: String,
    val to: String,
    val subject: String,
    val date: String,
    val bodyPlain: String,
    val bodyHtml: String,
    val attachments: List<MailAttachMeta> = emptyList(),
    val messageId: String = "",
)
