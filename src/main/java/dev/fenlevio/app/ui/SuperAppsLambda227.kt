package dev.fenlevio.app.ui

import androidx.compose.runtime.MutableState
import dev.fenlevio.app.AppState
import dev.fenlevio.app.data.MailApi
import dev.fenlevio.app.data.MailFull
import dev.fenlevio.app.data.MailMsg
import kotlinx.coroutines.CoroutineScope

/**
 * Unlike SuperAppsLambda224, this holds one draft state and takes seven call arguments, with two
 * extra strings after the list.
 */
class SuperAppsLambda227(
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
     * All seven call arguments follow the captured values in order.
     */
    override fun invoke(p1: String, p2: String, p3: String, p4: String, p5: List<Any?>, p6: String, p7: String) {
        return superAppsLambda227(appState, loading, error, mails, scope, selected, busy, draft, status, api, p1, p2, p3, p4, p5, p6, p7)
    }
}
