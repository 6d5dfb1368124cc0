/*
 * A no-argument callback that, when invoked, hands its captured scope, app state, app launcher and
 * member to openChatWith.
 */
package dev.fenlevio.app.ui

import dev.fenlevio.app.AppState
import dev.fenlevio.app.data.Member
import kotlinx.coroutines.CoroutineScope

internal class ContactOpenChatAction(
    private val user: Member,
    private val scope: CoroutineScope,
    private val app: AppState,
    private val onOpenApp: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        openChatWith(scope, app, onOpenApp, user)
    }
}
