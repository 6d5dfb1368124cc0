/*
 * Adapts onSendClick to a no-argument callback. The states and lists are held as references, so
 * each press passes whatever they hold at that moment.
 */
package dev.fenlevio.app.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import dev.fenlevio.app.AppState
import dev.fenlevio.app.data.ChatSummary
import kotlinx.coroutines.CoroutineScope

/**
 * Send-button callback that hands the captured input, reply and edit state to onSendClick.
 */
class SendClickAction(
    val scope: CoroutineScope,
    val myId: String,
    val members: Map<*, *>,
    val chat: ChatSummary,
    val pending: SnapshotStateList<*>,
    val input: MutableState<*>,
    val replyTo: MutableState<*>,
    val app: AppState,
    val messages: SnapshotStateList<*>,
    val editing: MutableState<*>,
    val listState: LazyListState
) : Function0<Unit> {

	override fun invoke() {
		// input, replyTo and editing share one declared type here, as do pending and messages, so
		// keep each in the position onSendClick expects.
		onSendClick(
			scope,
			myId,
			members,
			chat,
			pending,
			input,
			replyTo,
			app,
			messages,
			editing,
			listState
		)
	}
}
