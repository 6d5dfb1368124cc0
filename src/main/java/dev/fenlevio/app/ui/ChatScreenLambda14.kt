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
class ChatScreenLambda14(
    val rows: List<*>,
    val pending: SnapshotStateList<*>,
    val myId: String,
    val app: AppState,
    val isGroup: Boolean,
    val senderNames: Map<*, *>,
    val scope: CoroutineScope,
    val listState: LazyListState,
    val clipboard: ClipboardManager,
    val chat: ChatSummary,
    val selectedIds: Set<*>,
    val context: Context,
    val peerReadSeq: MutableIntState,
    val highlightedId: MutableState<*>,
    val messages: SnapshotStateList<*>,
    val replyTo: MutableState<*>,
    val editing: MutableState<*>,
    val editText: MutableState<*>,
    val menuTarget: MutableState<*>,
    val pendingDelete: MutableState<*>,
    val selectionMode: MutableState<*>,
    val previewImage: MutableState<*>,
    val forwardTarget: MutableState<*>
) : Function1<LazyListScope, Unit> {

	/**
	 * The LazyColumn parameter is the list scope receiver, and it is passed last after all the
	 * captured state.
	 */
	override fun invoke(LazyColumn: LazyListScope) {
		// Arguments go in constructor order, so a new field must be added in the same position
		// here and in messageListContent's parameters. Otherwise values can land in the wrong slot
		// where the types match.
		messageListContent(
			rows,
			pending,
			myId,
			app,
			isGroup,
			senderNames,
			scope,
			listState,
			clipboard,
			chat,
			selectedIds,
			context,
			peerReadSeq,
			highlightedId,
			messages,
			replyTo,
			editing,
			editText,
			menuTarget,
			pendingDelete,
			selectionMode,
			previewImage,
			forwardTarget,
			LazyColumn
		)
	}
}
