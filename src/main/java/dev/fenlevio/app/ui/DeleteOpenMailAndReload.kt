/*
 * Deletes the message shown in the reader and closes the reader, then refreshes the list.
 */
package dev.fenlevio.app.ui

import androidx.compose.runtime.MutableState
import dev.fenlevio.app.data.MailApi
import dev.fenlevio.app.data.MailFull
import dev.fenlevio.app.data.MailMsg
import kotlinx.coroutines.CoroutineScope

internal suspend fun deleteOpenMailAndReload(
    api: MailApi,
    full: MailFull,
    openMsgFolder: MutableState<String>,
    open: MutableState<MailFull?>,
    folder: MutableState<String?>,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    msgs: MutableState<List<MailMsg>>,
    total: MutableState<Int>,
) {
    // Deletes from the folder recorded when the message was opened, which can differ from folder;
    // a failed delete is ignored and the reader still closes.
    runCatching { api.delete(full.id, openMsgFolder.value) }
    open.value = null
    // Reloads the list's own folder, only when a folder is selected.
    folder.value?.let { loadMail(scope, loading, error, msgs, total, api, it) }
}
