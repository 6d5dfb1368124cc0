package dev.fenlevio.app.ui

import androidx.compose.runtime.MutableState
import dev.fenlevio.app.data.MailApi
import dev.fenlevio.app.data.MailFolder
import kotlinx.coroutines.CoroutineScope

class SelectMailFolder(
    val firstState: MutableState<*>,
    val secondState: MutableState<*>,
    val scope: CoroutineScope,
    val thirdState: MutableState<*>,
    val fourthState: MutableState<*>,
    val fifthState: MutableState<*>,
    val sixthState: MutableState<*>,
    val api: MailApi,
) : Function1<MailFolder, Unit> {
    override fun invoke(folder: MailFolder) {
        // Six MutableState values share one star-projected type, so their order must match
        // selectMailFolder. The chosen folder is passed last.
        selectMailFolder(firstState, secondState, scope, thirdState, fourthState, fifthState, sixthState, api, folder)
    }
}
