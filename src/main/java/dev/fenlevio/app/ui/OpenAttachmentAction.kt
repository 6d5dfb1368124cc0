/*
 * Two click handlers for attachments: one stores the result of Attachment.absoluteUrl for a tapped
 * URL in viewerUrl, the other hands a parsed attachment to onOpenFile.
 */
package dev.fenlevio.app.ui

import androidx.compose.runtime.MutableState

import dev.fenlevio.app.data.Attachment

internal class OpenAttachmentAction(
    private val viewerUrl: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(url: String) {
        viewerUrl.value = Attachment.absoluteUrl(url)
    }
}

/** Открыть файл вложения по нажатию. */
internal class OpenAttachmentFileAction(
    private val onOpenFile: (Attachment.Parsed) -> Unit,
    private val attachment: Attachment.Parsed,
) : () -> Unit {
    override fun invoke() {
        onOpenFile(attachment)
    }
}
