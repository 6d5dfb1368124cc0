package dev.fenlevio.app.ui

import dev.fenlevio.app.data.Attachment

private class OpenAttachmentAction(
    private val onOpenFile: (Attachment.Parsed) -> Unit,
    private val attachment: Attachment.Parsed,
) : () -> Unit {
    /**
     * Each call passes the same captured attachment to onOpenFile.
     */
    override fun invoke() {
        onOpenFile(attachment)
    }
}
