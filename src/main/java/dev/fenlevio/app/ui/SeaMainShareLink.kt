package dev.fenlevio.app.ui

import androidx.compose.runtime.MutableState

/**
 * Suspend helper that only stores the given link in shareLink.
 */
suspend fun seaMainShareLink(link: String, shareLink: MutableState<String?>) {
    shareLink.value = link
}
