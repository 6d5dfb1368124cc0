/*
 * Renders one row of the chat message list. Each call takes the item at the given index, animates
 * its placement, adds a date separator when the day changes, and shows either a system line or a
 * full message bubble. The screen's shared state holders come in once through the constructor. The
 * bubble's callbacks are small action objects that write into those holders, such as the open-menu
 * id, the reply and edit targets and the input text. Each action is remembered per item and keyed
 * on what it captures, so recompositions reuse it until those inputs change.
 */
package dev.fenlevio.app.ui

import android.content.Context
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.input.TextFieldValue
import dev.fenlevio.app.AppState
import dev.fenlevio.app.data.ChatSummary
import dev.fenlevio.app.data.Member
import dev.fenlevio.app.data.Message
import dev.fenlevio.app.data.SystemMessage
import kotlinx.coroutines.CoroutineScope

internal class ChatScreenItemContent(
    private val items: List<Message>,
    private val visibleMessages: List<Message>,
    private val myId: String,
    private val app: AppState,
    private val isGroup: Boolean,
    private val members: Map<String, Member>,
    private val coroutineScope: CoroutineScope,
    private val listState: LazyListState,
    private val clipboard: ClipboardManager,
    private val chat: ChatSummary,
    private val pinnedIds: Set<String>,
    private val context: Context,
    private val peerReadSeq: MutableIntState,
    private val highlightedId: MutableState<String>,
    private val messages: SnapshotStateList<Message>,
    private val profileMember: MutableState<Member?>,
    private val receiptsMsg: MutableState<Message?>,
    private val menuMsgId: MutableState<String>,
    private val replyTo: MutableState<Message?>,
    private val editing: MutableState<Message?>,
    private val forwarding: MutableState<Message?>,
    private val input: MutableState<TextFieldValue>,
    private val viewerUrl: MutableState<String>,
) {
    /**
     * Meant to be called from a lazy list items block with that block's item scope and index,
     * because animateItem is only reachable through the scope.
     */
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must be within items, or this throws.
        val message = items[index]
        Column(
            // Анимация появления, перемещения и исчезновения элемента списка.
            modifier = with(scope) {
                Modifier.animateItem(
                    fadeInSpec = tween(durationMillis = 160),
                    placementSpec = spring(dampingRatio = 1f, stiffness = Spring.StiffnessMediumLow),
                    fadeOutSpec = tween(durationMillis = 120),
                )
            },
        ) {
            // Разделитель даты — перед первым сообщением каждого дня.
            val prev = visibleMessages.getOrNull(index - 1)
            // At index 0 there is no previous entry, so the first row always gets a separator. Any
            // other row gets one only when the day keys of the two createdAt values differ.
            if (prev == null || dayKey(prev.createdAt) != dayKey(message.createdAt)) {
                DateSeparator(message.createdAt)
            }
            val mine = message.senderId == myId
            val systemText = SystemMessage.parse(message.content)
            // A non-null parse result marks the content as a system event, which is drawn as one
            // line from its kind and actor instead of a bubble.
            if (systemText != null) {
                val (kind, actor) = systemText
                SystemLine(SystemMessage.render(kind, actor, mine))
            } else {
                val audio = app.audio
                // Sender names appear only in groups and only on other people's messages.
                val showSender = isGroup && !mine && message.type != "system"
                val sender = members[message.senderId]
                // Falls back to the login when the display name is blank, and to an empty string
                // when the sender is not in members.
                val senderName = sender?.let { m -> m.displayName.ifBlank { m.login } }.orEmpty()
                val senderColor = senderColor(message.senderId)
                // Only own messages show read state. With peerReadSeq at 42, sequence 40 counts as
                // read and 43 does not.
                val isRead = mine && message.sequence <= peerReadSeq.value
                MessageBubble(
                    msg = message,
                    mine = mine,
                    audio = audio,
                    showSenderName = showSender,
                    senderName = senderName,
                    senderColor = senderColor,
                    isRead = isRead,
                    highlighted = highlightedId.value == message.id,
                    onScrollTo = remember(coroutineScope, listState, message) {
                        JumpToQuotedAction(
                            message,
                            messages,
                            coroutineScope,
                            listState,
                            highlightedId
                        )
                    },
                    onProfile = remember(members, message) {
                        ShowProfileAction(members, message, profileMember)
                    },
                    onReceipts = remember(isGroup, message) {
                        ShowReceiptsAction(isGroup, message, receiptsMsg)
                    },
                    isMenuOpen = menuMsgId.value == message.id,
                    onMenuOpen = remember(message) {
                        OpenMessageMenuAction(message, menuMsgId)
                    },
                    onMenuClose = remember { CloseMenuAction(menuMsgId) },
                    onReply = remember(message) {
                        ReplyAction(message, replyTo, editing, menuMsgId)
                    },
                    onForward = remember(message) {
                        ForwardAction(message, forwarding, menuMsgId)
                    },
                    onCopy = remember(clipboard, message) {
                        CopyAction(clipboard, message, menuMsgId)
                    },
                    onEdit = remember(message) {
                        EditMessageAction(message, editing, replyTo, input, menuMsgId)
                    },
                    onDelete = remember(coroutineScope, app, chat, message) {
                        // Captures the shared messages list along with the scope, so it is rebuilt
                        // when the scope, app, chat or message changes.
                        DeleteMessageAction(coroutineScope, message, app, chat, messages, menuMsgId)
                    },
                    isPinned = message.id in pinnedIds,
                    onPin = remember(app, chat, message) {
                        TogglePinAction(app, chat, message, menuMsgId)
                    },
                    onOpenViewer = remember { OpenAttachmentAction(viewerUrl) },
                    onOpenLink = remember(coroutineScope, context) { OpenAttachment(coroutineScope, context) },
                    app = app,
                    onSetApp = remember(app) { PendingOpenChatSetter(app) },
                )
            }
        }
    }
}
