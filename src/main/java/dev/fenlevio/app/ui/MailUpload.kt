package dev.fenlevio.app.ui

/**
 * PIÈCE JOINTE EN COURS D'UPLOAD. `progress` = avancement, `large` = pièce volumineuse,
 * `error` = non nul si l'upload a échoué.
 */
internal data class MailUpload(val id: Long, val name: String, val progress: Float, val large: Boolean, val error: String? = null)
