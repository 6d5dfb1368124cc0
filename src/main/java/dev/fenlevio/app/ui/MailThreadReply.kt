/*
 * A no-argument reply callback. It fixes one MailFull and nine states or services when built, and
 * on each call forwards them in constructor order to mailThreadReply.
 */
package dev.fenlevio.app.ui

import androidx.compose.runtime.MutableState
import dev.fenlevio.app.data.MailApi
import dev.fenlevio.app.data.MailFull
import kotlinx.coroutines.CoroutineScope

class MailThreadReply(
    val scope: CoroutineScope,
    val api: MailApi,
    val full: MailFull,
    val mail: MutableState<MailFull?>,
    val loading: MutableState<Boolean>,
    val error: MutableState<String?>,
    val reply: MutableState<MailFull?>,
    val busy: MutableState<Boolean>,
    val draft: MutableState<String>,
    val status: MutableState<String?>
) : Function0<Unit> {
    override fun invoke() {
        mailThreadReply(scope, api, full, mail, loading, error, reply, busy, draft, status)
    }
}
