package dev.fenlevio.app.ui

import androidx.compose.runtime.MutableState

import dev.fenlevio.app.data.MailApi
import dev.fenlevio.app.data.MailFull
import dev.fenlevio.app.data.MailMsg

import kotlinx.coroutines.CoroutineScope

internal suspend fun mailMainSpamAndReload(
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
	// A failed request is ignored; the message is closed either way
	runCatching {
		api.spam(full.id, openMsgFolder.value)
	}
	// The message view closes whether or not the request succeeded.
	open.value = null
	val cur = folder.value
	// Reloads only while a folder is selected, the list's own folder.
	if (cur != null) loadMail(scope, loading, error, msgs, total, api, cur)
}
