/*
 * Immutable value holding an attachment's idx, name, mime string and Long size.
 */
package dev.fenlevio.app.data

data class MailAttachMeta(
    val idx: Int,
    val name: String,
    val mime: String,
    val size: Long,
)
