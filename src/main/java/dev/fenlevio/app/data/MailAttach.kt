/*
 * An attachment value for mail, where url defaults to empty.
 */
package dev.fenlevio.app.data

data class MailAttach(val name: String, val mime: String, val b64: String, val url: String = "")
