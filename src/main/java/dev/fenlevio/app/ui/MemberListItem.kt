/*
 * Renders one lazy-list row for a member by picking the member at the given index, building a
 * chat-opening callback for it and passing both to ContactRowUser.
 */
package dev.fenlevio.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import dev.fenlevio.app.AppState
import dev.fenlevio.app.data.Member
import kotlinx.coroutines.CoroutineScope

internal class MemberListItem(
    private val items: List<Member>,
    private val scope: CoroutineScope,
    private val app: AppState,
    private val onOpenApp: (String) -> Unit,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, i: Int) {
        val user = items[i]
        // Keyed on all four inputs, so the same callback object survives recomposition and is
        // rebuilt only when the member, scope, state or launcher changes.
        val onOpenChat = remember(scope, app, onOpenApp, user) {
            ContactOpenChatAction(
                user = user,
                scope = scope,
                app = app,
                onOpenApp = onOpenApp,
            )
        }
        ContactRowUser(
            member = user,
            onClick = onOpenChat,
        )
    }
}
