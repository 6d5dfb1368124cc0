package dev.fenlevio.app.data

/** Сообщение треда. */
data class MailThreadMsg(
    val id: String, val folder: String, val from: String, val date: String,
    val mine: Boolean, val body: String, val html: Boolean = false, val quote: String = "",
    val attachments: List<MailAttachMeta> = emptyList(),
)
