@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package dev.fenlevio.app.ui

import androidx.compose.foundation.layout.maybeCachedBoxMeasurePolicy
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Applier
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.Updater
import androidx.compose.runtime.invalidApplier
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.materializeModifier
import androidx.compose.ui.node.ComposeUiNode
import dev.fenlevio.app.AppState
import dev.fenlevio.app.data.ChatRequest
import dev.fenlevio.app.data.ChatSummary

/** Item content for one chat row in the chat list. */
class ChatItemContent(
    private val items: List<ChatSummary>,
    private val darkTheme: Boolean,
    private val decoyMode: Boolean,
    private val onOpenChat: (String) -> Unit,
    private val app: AppState,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val context: android.content.Context,
    private val viewerUrl: MutableState<String?>,
    private val activeCalls: State<Map<String, Long>>,
    private val nowMs: MutableLongState,
    private val drafts: State<Map<String, String>>,
    private val pinned: State<Set<String>>,
    private val muted: State<Set<String>>,
    private val localUnread: MutableState<Set<String>>,
    private val decoy: State<Set<String>>,
    private val menuChatId: MutableState<String?>,
    private val chats: MutableState<List<ChatSummary>>,
    private val requests: MutableState<List<ChatRequest>>,
    private val error: MutableState<String?>,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    /**
     * Draws the chat row for items[index], wrapped in a Box. The index must be within items.
     */
    override fun invoke(
        itemScope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        var dirty: Int = changed
        // The dirty bits for itemScope and index are worked out as in the request rows: 4 or 32
        // means changed, 2 or 16 means the same.
        if (changed and 6 == 0) {
            dirty = dirty or if (composer.changed(itemScope)) 4 else 2
        }
        if (changed and 0x30 == 0) {
            dirty = dirty or if (composer.changed(index)) 32 else 16
        }
        if (dirty and 0x93 != 0x92 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -632812321,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)"
                )
            }
            val chat = items[index]
            composer.startReplaceGroup(-55963839)
            // animateItem needs the LazyItemScope receiver, which is why the modifier is built
            // inside with(itemScope).
            val modifier = with(itemScope) { Modifier.animateItem() }

            // Box with top-start alignment, emitted as a reusable layout node
            sourceInformationMarkerStart(composer, 733328855, "CC(Box)P(2,1,3)72@3384L130:Box.kt#2w3rfo")
            // The Box aligns to the top start, and the false argument means min constraints are
            // not passed on to children.
            val policy = maybeCachedBoxMeasurePolicy(Alignment.TopStart, false)
            sourceInformationMarkerStart(
                composer,
                -1323940314,
                "CC(Layout)P(!1,2)79@3208L23,82@3359L411:Layout.kt#80mrfh"
            )
            // The key hash and composition locals are read before the node starts, so they
            // describe this position in the tree.
            val currentCompositeKeyHash = composer.compoundKeyHash
            val currentCompositionLocalMap = composer.currentCompositionLocalMap
            val materialized = composer.materializeModifier(modifier)
            val constructor = ComposeUiNode.Constructor
            sourceInformationMarkerStart(
                composer,
                -692256719,
                "CC(ReusableComposeNode)P(1,2)376@14062L9:Composables.kt#9igjgp"
            )
            // This layout node can only be emitted through a UI applier. Any other applier fails
            // here.
            if (composer.applier !is Applier<*>) {
                invalidApplier()
            }
            composer.startReusableNode()
            // A new node is created only while inserting. Otherwise the existing node at this
            // position is reused.
            if (composer.inserting) {
                composer.createNode(constructor)
            } else {
                composer.useNode()
            }
            val updater = Updater<ComposeUiNode>(composer)
            updater.set(policy, ComposeUiNode.SetMeasurePolicy)
            updater.set(currentCompositionLocalMap, ComposeUiNode.SetResolvedCompositionLocals)
            val setCompositeKeyHash = ComposeUiNode.SetCompositeKeyHash
            // The key hash is written to the node only when the node is new or the hash differs
            // from the remembered one. This spares a node update on every recomposition.
            if (composer.inserting || composer.rememberedValue() != currentCompositeKeyHash) {
                composer.updateRememberedValue(currentCompositeKeyHash)
                composer.apply(currentCompositeKeyHash, setCompositeKeyHash)
            }
            updater.set(materialized, ComposeUiNode.SetModifier)
            sourceInformationMarkerStart(composer, -2146769399, "C73@3429L9:Box.kt#2w3rfo")

            // For direct chats the avatar is the other member's
            val oAvatar = if (chat.type == "p2p") {
                // In a direct chat, the avatar is that of the first member who is not the current
                // user. If no such member exists, the empty string is used.
                chat.members.firstOrNull { it.id != app.myUserId }?.avatarUrl ?: ""
            } else {
                chat.avatarUrl
            }

            composer.startReplaceGroup(665308674)
            var avatarClickValue = composer.rememberedValue()
            // The avatar click action is created once for this slot, because its only input is the
            // viewerUrl holder.
            if (avatarClickValue === Composer.Empty) {
                avatarClickValue = AvatarClickAction(viewerUrl)
                composer.updateRememberedValue(avatarClickValue)
            }
            @Suppress("UNCHECKED_CAST")
            val onAvatarClick = avatarClickValue as (String) -> Unit
            composer.endReplaceGroup()

            val cid = chat.id
            // Seconds since an active call in this chat started
            val callSeconds = activeCalls.value[cid]?.let {
                // The elapsed time is floored at zero. For example, a start of 1_000 and a now of
                // 62_500 give 61 seconds. A now earlier than the start gives 0. A chat with no
                // entry in activeCalls gives null.
                maxOf(0L, (nowMs.longValue - it) / 1000L)
            }
            val time = rowTime(chat.lastMessageAt)
            val draft = drafts.value[cid] ?: ""
            val isPinned = pinned.value.contains(cid)
            val isMuted = muted.value.contains(cid)
            // A chat counts as unread if the server count is positive or if it is marked unread
            // locally.
            val unread = chat.unreadCount > 0 || localUnread.value.contains(cid)
            val isDecoy = decoy.value.contains(cid)
            val showDecoyTap = !decoyMode
            val menuOpen = menuChatId.value == cid

            composer.startReplaceGroup(665330742)
            // The open action is rebuilt when chat or onOpenChat changes. A change to localUnread
            // alone does not rebuild it.
            val clickChanged = composer.changedInstance(chat) or composer.changed(onOpenChat)
            var clickValue = composer.rememberedValue()
            if (clickChanged || clickValue === Composer.Empty) {
                clickValue = openChatScope(chat, onOpenChat, localUnread)
                composer.updateRememberedValue(clickValue)
            }
            @Suppress("UNCHECKED_CAST")
            val onClick = clickValue as () -> Unit
            composer.endReplaceGroup()

            composer.startReplaceGroup(665333685)
            // The long-click toggle depends only on chat, since menuChatId is a holder that is
            // read at click time.
            val longClickChanged = composer.changedInstance(chat)
            var longClickValue = composer.rememberedValue()
            if (longClickChanged || longClickValue === Composer.Empty) {
                longClickValue = MenuToggleAction(chat, menuChatId)
                composer.updateRememberedValue(longClickValue)
            }
            @Suppress("UNCHECKED_CAST")
            val onLongClick = longClickValue as () -> Unit
            composer.endReplaceGroup()

            composer.startReplaceGroup(665335664)
            var dismissValue = composer.rememberedValue()
            // The dismiss action is created once for this slot, because its only input is the
            // menuChatId holder.
            if (dismissValue === Composer.Empty) {
                dismissValue = MenuCloseAction(menuChatId)
                composer.updateRememberedValue(dismissValue)
            }
            @Suppress("UNCHECKED_CAST")
            val onMenuDismiss = dismissValue as () -> Unit
            composer.endReplaceGroup()

            composer.startReplaceGroup(665337458)
            // The pin, mute and clear actions are each rebuilt when app or chat changes.
            val pinChanged = composer.changedInstance(app) or composer.changedInstance(chat)
            var pinValue = composer.rememberedValue()
            if (pinChanged || pinValue === Composer.Empty) {
                pinValue = MenuPinAction(app, chat, menuChatId)
                composer.updateRememberedValue(pinValue)
            }
            @Suppress("UNCHECKED_CAST")
            val onPin = pinValue as () -> Unit
            composer.endReplaceGroup()

            composer.startReplaceGroup(665340339)
            val muteChanged = composer.changedInstance(app) or composer.changedInstance(chat)
            var muteValue = composer.rememberedValue()
            if (muteChanged || muteValue === Composer.Empty) {
                muteValue = MenuMuteAction(app, chat, menuChatId)
                composer.updateRememberedValue(muteValue)
            }
            @Suppress("UNCHECKED_CAST")
            val onMute = muteValue as () -> Unit
            composer.endReplaceGroup()

            composer.startReplaceGroup(665343284)
            val clearChanged = composer.changedInstance(app) or composer.changedInstance(chat)
            var clearValue = composer.rememberedValue()
            if (clearChanged || clearValue === Composer.Empty) {
                clearValue = MenuClearAction(app, chat, menuChatId)
                composer.updateRememberedValue(clearValue)
            }
            @Suppress("UNCHECKED_CAST")
            val onClear = clearValue as () -> Unit
            composer.endReplaceGroup()

            composer.startReplaceGroup(665346138)
            // The delete action is also rebuilt when scope or context changes, because both are
            // passed to it.
            val deleteChanged = composer.changedInstance(scope) or composer.changedInstance(app) or
                composer.changedInstance(chat) or composer.changedInstance(context)
            var deleteValue = composer.rememberedValue()
            if (deleteChanged || deleteValue === Composer.Empty) {
                deleteValue = MenuDeleteAction(scope, menuChatId, app, chat, chats, requests, error, context)
                composer.updateRememberedValue(deleteValue)
            }
            @Suppress("UNCHECKED_CAST")
            val onDelete = deleteValue as () -> Unit
            composer.endReplaceGroup()

            ChatRow(
                chat,
                oAvatar,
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
                onClear,
                onDelete,
                composer,
                384,
                196608,
                0
            )
            // The Box content marker closes first, then the node, then the ReusableComposeNode,
            // Layout and Box markers, in the reverse order of their starts.
            sourceInformationMarkerEnd(composer)
            composer.endNode()
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerEnd(composer)
            // Closes the replace group that was opened before the Box.
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // The previous row, including its Box node, is kept unchanged.
            composer.skipToGroupEnd()
        }
    }
}
