/*
 * Lets a list hand a tapped MailMsg to mailOpenMessage, supplying the captured scope, folder, api
 * and mail states ahead of it.
 */
package dev.fenlevio.app.ui

import androidx.compose.runtime.MutableState
import dev.fenlevio.app.data.MailApi
import dev.fenlevio.app.data.MailFull
import dev.fenlevio.app.data.MailMsg
import kotlinx.coroutines.CoroutineScope

class MailOpenMessage(
    val scope: CoroutineScope,
    val folder: String,
    val api: MailApi,
    val mails: MutableState<List<MailMsg>>,
    val loading: MutableState<Boolean>,
    val error: MutableState<String?>,
    val selected: MutableState<MailFull?>
) : Function1<MailMsg, Unit> {
    /**
     * folder is a plain String fixed at construction, so showing another folder needs a new
     * instance.
     */
    override fun invoke(mail: MailMsg) {
        mailOpenMessage(scope, folder, api, mails, loading, error, selected, mail)
    }
}
