/*
 * Fetches a message in full and shows it in the reader. It then marks every listed message with
 * the same normalized subject as seen. The folder's unread count drops by the number of those
 * messages that were unread. The opening flag is set for the whole call, and a failure goes into
 * error instead.
 */
package dev.fenlevio.app.ui

import androidx.compose.runtime.MutableState
import dev.fenlevio.app.data.MailApi
import dev.fenlevio.app.data.MailFull
import dev.fenlevio.app.data.MailMsg

internal suspend fun mailOpenCoroutine(
    m: MailMsg,
    opening: MutableState<Boolean>,
    msgs: MutableState<List<MailMsg>>,
    api: MailApi,
    curFolder: String,
    open: MutableState<MailFull?>,
    highlight: MutableState<String?>,
    openMsgFolder: MutableState<String>,
    unread: MutableState<Map<String, Int>>,
    error: MutableState<String?>,
) {
    opening.value = true
    val s = normMailSubject(m.subject)
    // The count is taken from the list before the fetch. These unread matches are the amount later
    // removed from the folder's unread count.
    val inFolder = msgs.value.count { normMailSubject(it.subject) == s && !it.seen }
    runCatching { api.message(m.id, curFolder) }
        .onSuccess { full ->
            open.value = full
            highlight.value = ""
            openMsgFolder.value = curFolder
            msgs.value = msgs.value.map { if (normMailSubject(it.subject) == s) it.copy(seen = true) else it }
            if (inFolder > 0) {
                // For example, a stored count of 5 with inFolder 2 gives 3. A missing entry
                // defaults to inFolder and gives 0, and the result never goes below 0.
                unread.value = unread.value + (curFolder to ((unread.value[curFolder] ?: inFolder) - inFolder).coerceAtLeast(0))
            }
        }
        .onFailure { error.value = it.message ?: "Ошибка" }
    opening.value = false
}
