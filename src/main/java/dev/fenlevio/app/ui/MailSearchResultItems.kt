package dev.fenlevio.app.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import dev.fenlevio.app.data.MailApi
import kotlinx.coroutines.CoroutineScope

class MailSearchResultItems(
    val found: MutableState<*>,
    val open: MutableState<*>,
    val scope: CoroutineScope,
    val openMsgFolder: MutableState<*>,
    val api: MailApi,
) : Function1<LazyListScope, Unit> {
    /**
     * Passes the captured states, scope and api first and the list scope last, in the order
     * mailSearchResultItems takes them.
     */
    override fun invoke(listScope: LazyListScope) {
        mailSearchResultItems(found, open, scope, openMsgFolder, api, listScope)
    }
}
