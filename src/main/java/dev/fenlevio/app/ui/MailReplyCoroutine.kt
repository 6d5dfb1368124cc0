/*
 * Fetches the full message and opens a reply draft addressed to its sender, with a "Re: " subject
 * and its messageId.
 */
package dev.fenlevio.app.ui

import androidx.compose.runtime.MutableState
import dev.fenlevio.app.data.MailApi
import dev.fenlevio.app.data.MailMsg

internal suspend fun mailReplyCoroutine(
    api: MailApi,
    m: MailMsg,
    curFolder: String,
    compose: MutableState<MailDraft?>,
) {
    // A failed fetch leaves compose unchanged.
    val full = runCatching { api.message(m.id, curFolder) }.getOrNull()
    if (full != null) compose.value = MailDraft(full.from, "Re: ${full.subject}", full.messageId)
}
