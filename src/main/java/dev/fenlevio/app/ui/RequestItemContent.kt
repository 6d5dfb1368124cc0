/*
 * Renders one pending chat request as a RequestRow with accept and decline actions. Accepting
 * builds a ChatListScreenAcceptRequest from the request, the shared chat and request lists, the
 * error state and onOpenChat. Declining launches blockAndReload in the given scope, so the block
 * does not run during composition.
 */
package dev.fenlevio.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import dev.fenlevio.app.AppState
import dev.fenlevio.app.data.ChatRequest
import dev.fenlevio.app.data.ChatSummary
import kotlinx.coroutines.launch

/** Item content for one pending chat request in the chat list. */
class RequestItemContent(
    private val items: List<ChatRequest>,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val app: AppState,
    private val context: android.content.Context,
    private val onOpenChat: (ChatSummary) -> Unit,
    private val chats: MutableState<List<ChatSummary>>,
    private val requests: MutableState<List<ChatRequest>>,
    private val error: MutableState<String?>,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        // index must lie within items, the list this object was built with.
        val req = items[index]
        // Keyed on onOpenChat as well as the scope, app, request and context, so a new request or
        // callback builds a new accept action.
        val onAccept = remember(scope, app, req, context, onOpenChat) {
            ChatListScreenAcceptRequest(scope, onOpenChat, app, req, chats, requests, error, context)
        }
        // onOpenChat is left out here because blocking opens nothing.
        val onDecline: () -> Unit = remember(scope, app, req, context) {
            { scope.launch { ChatListScreenBlockRequest(app, req, chats, requests, error, context).blockAndReload() } }
        }
        RequestRow(req, onAccept, onDecline)
    }
}
