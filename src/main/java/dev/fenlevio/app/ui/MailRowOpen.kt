/*
 * Turns a row tap into a call to mailRowOpen, passing the ten captured values in constructor order
 * with the tapped message last.
 */
package dev.fenlevio.app.ui

import androidx.compose.runtime.MutableState
import dev.fenlevio.app.data.MailApi
import dev.fenlevio.app.data.MailFull
import dev.fenlevio.app.data.MailMsg
import kotlinx.coroutines.CoroutineScope

class MailRowOpen(
    val scope: CoroutineScope,
    val mails: MutableState<List<MailMsg>>,
    val loading: MutableState<Boolean>,
    val api: MailApi,
    val folder: String,
    val selectedMail: MutableState<MailFull?>,
    val busy: MutableState<Boolean>,
    val error: MutableState<String?>,
    val page: MutableState<Int>,
    val status: MutableState<String?>
) : Function1<MailMsg, Unit> {
    /**
     * Compared with MailOpenMessage, this also hands on busy, page and status, giving mailRowOpen
     * access to paging and status state.
     */
    override fun invoke(mail: MailMsg) {
        mailRowOpen(scope, mails, loading, api, folder, selectedMail, busy, error, page, status, mail)
    }
}
