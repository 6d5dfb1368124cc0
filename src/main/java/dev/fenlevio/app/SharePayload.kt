package dev.fenlevio.app

import java.io.File

/** Данные для «Поделиться»: текст и/или файл картинки. */
data class SharePayload(
    val text: String?,
    val imageFile: File?,
)
