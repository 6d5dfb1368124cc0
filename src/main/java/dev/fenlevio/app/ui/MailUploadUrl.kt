package dev.fenlevio.app.ui

import dev.fenlevio.app.AppState
import dev.fenlevio.app.data.Attachment
import dev.fenlevio.app.data.UploadApi
import java.io.File

/** Uploads the file and returns the absolute attachment URL. */
internal suspend fun uploadMailAttachUrl(app: AppState, tmp: File, mime: String): String =
    Attachment.absoluteUrl(UploadApi(app.session).upload(tmp, mime).optString("url"))
