/*
 * Message value without bodies; seen defaults to true and threadCount to zero when omitted.
 */
package dev.fenlevio.app.data

data class MailMsg(
    val id: String,
    val from: String,
    val to: String,
    val subject: String,
    val date: String,
    val seen: Boolean = true,
    val threadCount: Int = 0,
)
