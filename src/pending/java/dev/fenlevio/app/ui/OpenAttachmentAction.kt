package dev.fenlevio.app.ui

import androidx.compose.runtime.MutableState

import dev.fenlevio.app.data.Attachment

private class OpenAttachmentAction(
    private val viewerUrl: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(url: String) {
        // The viewer state holds the result of absoluteUrl, not the url passed in.
        viewerUrl.value = Attachment.absoluteUrl(url)
    }
}
