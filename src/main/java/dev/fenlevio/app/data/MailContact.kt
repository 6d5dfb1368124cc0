/*
 * Plain value pairing an email string with a name; equality compares both fields.
 */
package dev.fenlevio.app.data

data class MailContact(
    val email: String,
    val name: String,
)
