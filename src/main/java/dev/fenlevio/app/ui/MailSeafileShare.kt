/*
 * Uploads a temp attachment to the first writable Seafile library, sending progress into uploads
 * under id, and returns a share link for the file.
 */
package dev.fenlevio.app.ui

import androidx.compose.runtime.MutableState
import dev.fenlevio.app.AppState
import dev.fenlevio.app.data.SeafileApi
import java.io.File

/** Uploads to Seafile and returns a share link for the attachment. */
internal suspend fun shareMailAttachSeafile(
    app: AppState,
    tmp: File,
    name: String,
    id: Long,
    uploads: MutableState<List<MailUpload>>,
): String {
    val sf = SeafileApi(app.chatPrefs.getStr("sf_token"))
    // If every library is read-only, the share stops with an exception whose message the caller
    // can show.
    val repo = sf.repos().firstOrNull { !it.readOnly }
        ?: throw RuntimeException("Нет доступной библиотеки в «Файлах»")
    sf.upload(repo.id, "/", tmp) { p -> mailComposeSetProgress(uploads, id, p) }
    // The link path is the root folder plus the temp file's name, where the upload put it.
    return sf.createShareLink(repo.id, "/${tmp.name}")
}
