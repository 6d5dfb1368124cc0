package dev.fenlevio.app

/** Состояние экрана отправки письма: получатель, тема, текст и итог отправки. */
data class MailSendState(
    val to: String,
    val subject: String,
    val body: String,
    val error: Boolean = false,
    val detail: String = "",
)
