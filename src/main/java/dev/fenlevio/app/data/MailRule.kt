/*
 * Rule value of five strings (id, field, value, action, target), compared field by field.
 */
package dev.fenlevio.app.data

data class MailRule(
    val id: String,
    val field: String,
    val value: String,
    val action: String,
    val target: String,
)
