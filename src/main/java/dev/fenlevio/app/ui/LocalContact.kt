package dev.fenlevio.app.ui

/**
 * CONTACT LOCAL : nom, e‑mail et téléphone.
 */
internal data class LocalContact(val name: String, val email: String, val phone: String)
