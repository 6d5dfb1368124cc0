/*
 * Value pairing two strings, imap and ru; equality and copy cover both.
 */
package dev.fenlevio.app.data

data class MailFolder(
    val imap: String,
    val ru: String,
)
