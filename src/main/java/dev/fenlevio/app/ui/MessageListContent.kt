/*
 * Holds every piece of chat screen state that the message list needs. Invoked as a LazyListScope
 * receiver function, it passes all of it to messageListContent, which builds the list items. The
 * MutableState fields are passed as the shared holders, so anything messageListContent writes to
 * them reaches the rest of the screen.
 */
package dev.fenlevio.app.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.platform.ClipboardManager
import dev.fenlevio.app.AppState
import dev.fenlevio.app.data.ChatSummary
import kotlinx.coroutines.CoroutineScope

// Content builder for the message list.
class MessageListContent(
    val rows: List<*>,
    val pending: SnapshotStateList<*>,
    val myId: String,
    val app: AppState,
    val isGroup: Boolean,
    val members: Map<*, *>,
    val scope: CoroutineScope,
    val listState: LazyListState,
    val clipboard: ClipboardManager,
    val chat: ChatSummary,
    val pinnedIds: Set<*>,
    val context: Context,
    val peerReadSeq: MutableIntState,
    val highlightedId: MutableState<*>,
    val messages: SnapshotStateList<*>,
    val profileMember: MutableState<*>,
    val receiptsMsg: MutableState<*>,
    val menuMsgId: MutableState<*>,
    val replyTo: MutableState<*>,
    val editing: MutableState<*>,
    val forwarding: MutableState<*>,
    val input: MutableState<*>,
    val viewerUrl: MutableState<*>
) : Function1<LazyListScope, Unit> {

	/**
	 * The list parameter is the list scope receiver, and it is passed last after all the
	 * captured state.
	 */
	override fun invoke(list: LazyListScope) {
		// Argument order must match messageListContent's parameters exactly, because many of the
		// arguments have star-projected types. Two MutableState or SnapshotStateList arguments
		// could be swapped and still compile, but the list would then get the wrong state.
		messageListContent(
			rows,
			pending,
			myId,
			app,
			isGroup,
			members,
			scope,
			listState,
			clipboard,
			chat,
			pinnedIds,
			context,
			peerReadSeq,
			highlightedId,
			messages,
			profileMember,
			receiptsMsg,
			menuMsgId,
			replyTo,
			editing,
			forwarding,
			input,
			viewerUrl,
			list
		)
	}
}
