/*
 * Deletes one message from the given folder and then reloads that folder's list through loadMail.
 */
package dev.fenlevio.app.ui

import androidx.compose.runtime.MutableState
import dev.fenlevio.app.data.MailApi
import dev.fenlevio.app.data.MailMsg
import kotlinx.coroutines.CoroutineScope

internal suspend fun deleteMailAndReload(
    curFolder: String,
    api: MailApi,
    m: MailMsg,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    msgs: MutableState<List<MailMsg>>,
    total: MutableState<Int>,
) {
    // Any delete error is swallowed, so the reload runs whether or not the delete succeeded.
    runCatching { api.delete(m.id, curFolder) }
    loadMail(scope, loading, error, msgs, total, api, curFolder)
}
