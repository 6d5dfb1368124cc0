/*
 * Fetches the full message and opens a forward draft built from forwardBody, with an empty
 * recipient and no reply reference.
 */
package dev.fenlevio.app.ui

import androidx.compose.runtime.MutableState
import dev.fenlevio.app.data.MailApi
import dev.fenlevio.app.data.MailMsg

internal suspend fun mailForwardCoroutine(
    api: MailApi,
    m: MailMsg,
    curFolder: String,
    compose: MutableState<MailDraft?>,
) {
    // A failed fetch becomes null and leaves compose unchanged.
    val full = runCatching { api.message(m.id, curFolder) }.getOrNull()
    if (full != null) compose.value = MailDraft("", "Fwd: ${full.subject}", null, forwardBody(full))
}
