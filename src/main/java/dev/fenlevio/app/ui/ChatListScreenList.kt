/*
 * Wraps chatListScreenList as a Function1 over LazyListScope, the receiver shape used for lazy
 * list content, so the chat list body can be passed as one object that holds all its inputs. Most
 * inputs are Compose state holders shared with the other chat-list helpers. loading, chats and
 * isRefreshing are plain values fixed when the object is built.
 */
package dev.fenlevio.app.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import dev.fenlevio.app.AppState
import dev.fenlevio.app.data.ChatRequest
import dev.fenlevio.app.data.ChatSummary
import kotlinx.coroutines.CoroutineScope

internal class ChatListScreenList(
    private val loading: Boolean,
    private val chats: List<ChatSummary>,
    private val bumped: MutableState<List<String>>,
    private val scope: CoroutineScope,
    private val app: AppState,
    private val context: Context,
    private val onOpenChat: (ChatSummary) -> Unit,
    private val requests: MutableState<List<ChatRequest>>,
    private val localUnread: MutableState<Set<String>>,
    private val isRefreshing: Boolean,
    private val error: MutableState<String?>,
    private val query: State<String>,
    private val lastRefresh: MutableLongState,
    private val pinned: State<Set<String>>,
    private val muted: State<Set<String>>,
    private val blockedIds: State<Set<String>>,
    private val selected: MutableState<String?>,
    private val now: State<Long>,
    private val dialogChat: MutableState<ChatSummary?>
) : Function1<LazyListScope, Any?> {
    /**
     * Each call forwards every captured value plus the list scope. A change to the plain values
     * needs a new instance, while the state holders can change under the same instance.
     */
    override fun invoke(listScope: LazyListScope): Any = chatListScreenList(loading, chats, bumped, scope, app, context, onOpenChat, requests, localUnread, isRefreshing, error, query, lastRefresh, pinned, muted, blockedIds, selected, now, dialogChat, listScope)
}
