/*
 * Bundles the mail screen's states and MailApi into a five-argument send callback. Each call
 * forwards the twelve captured values, then to, cc, bcc, replyTo and the attachments, to
 * mailComposeSend. Subject and body are not call arguments; they come from the captured draft
 * states.
 */
package dev.fenlevio.app.ui

import androidx.compose.runtime.MutableState
import dev.fenlevio.app.AppState
import dev.fenlevio.app.data.MailApi
import dev.fenlevio.app.data.MailFull
import dev.fenlevio.app.data.MailMsg
import kotlinx.coroutines.CoroutineScope

/**
 * draftSubject, draftBody and draftTo are all MutableState<String>; their order must match
 * mailComposeSend, which the compiler cannot check.
 */
class MailComposeSend(
    val loading: MutableState<Boolean>,
    val error: MutableState<String?>,
    val appState: AppState,
    val mails: MutableState<List<MailMsg>>,
    val selectedMail: MutableState<MailFull?>,
    val busy: MutableState<Boolean>,
    val scope: CoroutineScope,
    val draftSubject: MutableState<String>,
    val draftBody: MutableState<String>,
    val draftTo: MutableState<String>,
    val sending: MutableState<Boolean>,
    val api: MailApi
) : Function5<String, String, String, String, List<Any?>, Unit> {
    /**
     * All four address parameters are String, so a caller that swaps cc and bcc still compiles;
     * attachments are List<Any?>, so their element types go unchecked.
     */
    override fun invoke(to: String, cc: String, bcc: String, replyTo: String, atts: List<Any?>) {
        mailComposeSend(loading, error, appState, mails, selectedMail, busy, scope, draftSubject, draftBody, draftTo, sending, api, to, cc, bcc, replyTo, atts)
    }
}
