/*
 * Packages mail screen state and MailApi as a seven-argument send callback. Each call passes the
 * ten captured values, then the seven arguments in the same order, to mailSendDraft.
 */
package dev.fenlevio.app.ui

import androidx.compose.runtime.MutableState
import dev.fenlevio.app.AppState
import dev.fenlevio.app.data.MailApi
import dev.fenlevio.app.data.MailFull
import dev.fenlevio.app.data.MailMsg
import kotlinx.coroutines.CoroutineScope

/**
 * Unlike MailComposeSend, this holds one draft state and takes seven call arguments, with two
 * extra strings after the list.
 */
class MailSendDraft(
    val appState: AppState,
    val loading: MutableState<Boolean>,
    val error: MutableState<String?>,
    val mails: MutableState<List<MailMsg>>,
    val scope: CoroutineScope,
    val selected: MutableState<MailFull?>,
    val busy: MutableState<Boolean>,
    val draft: MutableState<String>,
    val status: MutableState<String?>,
    val api: MailApi
) : Function7<String, String, String, String, List<Any?>, String, String, Unit> {
    /**
     * Six parameters are String. If a caller put cc in the second slot, it would compile and reach
     * mailSendDraft as subject; only atts, at position five, has a distinct type.
     */
    override fun invoke(to: String, subject: String, body: String, replyTo: String, atts: List<Any?>, cc: String, bcc: String) {
        mailSendDraft(appState, loading, error, mails, scope, selected, busy, draft, status, api, to, subject, body, replyTo, atts, cc, bcc)
    }
}
