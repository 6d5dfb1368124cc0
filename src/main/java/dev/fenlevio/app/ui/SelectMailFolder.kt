/*
 * Turns folder selection into a function value: invoking it with a MailFolder calls
 * selectMailFolder with the eight captured values first and the chosen folder last.
 */
package dev.fenlevio.app.ui

import androidx.compose.runtime.MutableState
import dev.fenlevio.app.data.MailApi
import dev.fenlevio.app.data.MailFolder
import kotlinx.coroutines.CoroutineScope

class SelectMailFolder(
    val folder: MutableState<*>,
    val query: MutableState<*>,
    val scope: CoroutineScope,
    val loading: MutableState<*>,
    val error: MutableState<*>,
    val msgs: MutableState<*>,
    val total: MutableState<*>,
    val api: MailApi,
) : Function1<MailFolder, Unit> {
    override fun invoke(chosen: MailFolder) {
        selectMailFolder(folder, query, scope, loading, error, msgs, total, api, chosen)
    }
}
