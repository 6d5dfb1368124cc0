/*
 * Builds the content of one row in a lazy chat list: it takes the chat at the given index and
 * derives from shared state what the row shows, namely avatar, call duration, time, draft, and the
 * pin, mute, unread, decoy, menu and online flags. Taps, long presses and per-chat actions are
 * wrapped in remembered action objects, most of which share menuChatId, so one id decides which
 * row's menu is open. All values and actions are then passed to ChatRow.
 */
package dev.fenlevio.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import dev.fenlevio.app.AppState
import dev.fenlevio.app.data.ChatRequest
import dev.fenlevio.app.data.ChatSummary

/** Item content for one chat row in the chat list. */
class ChatItemContent(
    private val items: List<ChatSummary>,
    private val darkTheme: Boolean,
    private val decoyMode: Boolean,
    private val onOpenChat: (ChatSummary) -> Unit,
    private val app: AppState,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val context: android.content.Context,
    private val viewerUrl: MutableState<String>,
    private val activeCalls: State<Map<String, Long>>,
    private val nowMs: MutableLongState,
    private val drafts: State<Map<String, String>>,
    private val pinned: State<Set<String>>,
    private val muted: State<Set<String>>,
    private val localUnread: MutableState<Set<String>>,
    private val decoy: State<Set<String>>,
    private val menuChatId: MutableState<String>,
    private val chats: MutableState<List<ChatSummary>>,
    private val requests: MutableState<List<ChatRequest>>,
    private val error: MutableState<String?>,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        // index comes from the lazy list and must lie within items, the list this object was built
        // with.
        val chat = items[index]
        // animateItem is reached through the item scope, so the row animates when it moves,
        // appears or leaves.
        val modifier = with(itemScope) { Modifier.animateItem() }
        Box(modifier) {
            // For direct chats the avatar is the other member's
            val avatarUrl = if (chat.type == "p2p") {
                // Falls back to an empty string when there is no member other than the current
                // user, or when that member has no avatar URL.
                chat.members.firstOrNull { it.id != app.myUserId }?.avatarUrl ?: ""
            } else {
                chat.avatarUrl
            }
            // Remembered with no keys, so the same handler is kept for the life of this item.
            val onAvatarClick = remember { SetViewerUrl(viewerUrl) }

            val cid = chat.id
            // Seconds since an active call in this chat started
            val callSeconds = activeCalls.value[cid]?.let {
                // Clamped at zero when the start time lies after nowMs; e.g. a start of 5_000 and
                // a now of 65_500 give 60 seconds, since the division drops the spare 500 ms.
                maxOf(0L, (nowMs.longValue - it) / 1000L)
            }
            val time = rowTime(chat.lastMessageAt)
            val draft = drafts.value[cid] ?: ""
            val isPinned = pinned.value.contains(cid)
            val isMuted = muted.value.contains(cid)
            // Either the chat's own count or the local set is enough to mark the row unread.
            val unread = chat.unreadCount > 0 || localUnread.value.contains(cid)
            val isDecoy = decoy.value.contains(cid)
            val showDecoyTap = !decoyMode
            // Only the row whose id matches the single shared menuChatId shows its menu.
            val menuOpen = menuChatId.value == cid
            // В сети ли собеседник личного чата (события presence).
            val onlineIds = app.online.collectAsState().value
            // Always false for group chats; for a direct chat, true when any member other than the
            // current user is in the online set.
            val online = chat.type == "p2p" && chat.members.any { it.id != app.myUserId && it.id in onlineIds }

            // Rebuilt when the chat or the open callback changes; unlike the menu actions, it gets
            // localUnread rather than menuChatId.
            val onClick = remember(chat, onOpenChat) { OpenChatAction(chat, onOpenChat, localUnread) }
            val onLongClick = remember(chat) { OpenMenuAction(chat, menuChatId) }
            val onMenuDismiss = remember { CloseMenuAction(menuChatId) }
            // The pin, mute and decoy actions are each rebuilt when app or chat changes.
            val onPin = remember(app, chat) { PinChatAction(app, chat, menuChatId) }
            val onMute = remember(app, chat) { MuteChatAction(app, chat, menuChatId) }
            val onToggleDecoy = remember(app, chat) { DecoyChatAction(app, chat, menuChatId) }
            // Unlike the other actions, delete also gets the coroutine scope, the context and the
            // chat, request and error states, and it is rebuilt when the scope or context changes
            // as well.
            val onDelete = remember(scope, app, chat, context) {
                DeleteChatAction(scope, menuChatId, app, chat, chats, requests, error, context)
            }

            ChatRow(
                chat,
                avatarUrl,
                onAvatarClick,
                callSeconds,
                time,
                draft,
                isPinned,
                isMuted,
                unread,
                darkTheme,
                isDecoy,
                showDecoyTap,
                menuOpen,
                onClick,
                onLongClick,
                onMenuDismiss,
                onPin,
                onMute,
                onToggleDecoy,
                onDelete,
                online,
            )
        }
    }
}
