package dev.fenlevio.app.ui

/**
 * FORMULAIRE NON ENVOYÉ. Porte un mail composé (`to`, `subject`, `body`) ; [error] signale un
 * échec et [detail] le message associé (vide par défaut).
 */
internal data class MailPending(
    val to: String,
    val subject: String,
    val body: String,
    val error: Boolean = false,
    val detail: String = "",
)
