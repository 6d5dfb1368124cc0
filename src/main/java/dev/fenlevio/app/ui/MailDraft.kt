package dev.fenlevio.app.ui

/**
 * COMPOSITION MAIL EN COURS. `to` = destinataire, `subject` pré‑rempli, `replyTo` nullable,
 * `body` = contenu PRÉ‑composé (vide par défaut).
 */
internal data class MailDraft(val to: String, val subject: String, val replyTo: String?, val body: String = "")
