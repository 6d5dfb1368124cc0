/*
 * Wraps the message input's text-change callback as an object that holds the chat screen's state.
 * Each new TextFieldValue is passed, together with that state, to onInputChange.
 */
package dev.fenlevio.app.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.text.input.TextFieldValue
import dev.fenlevio.app.AppState
import dev.fenlevio.app.data.ChatSummary
import kotlinx.coroutines.CoroutineScope

class InputChangeHandler(
    val sendOnEnter: State<*>,
    val input: MutableState<*>,
    val scope: CoroutineScope,
    val myId: String,
    val members: Map<*, *>,
    val chat: ChatSummary,
    val pending: SnapshotStateList<*>,
    val replyTo: MutableState<*>,
    val app: AppState,
    val messages: SnapshotStateList<*>,
    val editing: MutableState<*>,
    val listState: LazyListState
) : Function1<TextFieldValue, Unit> {

	override fun invoke(tfv: TextFieldValue) {
		// Arguments follow constructor order with the new TextFieldValue last. sendOnEnter, input,
		// editing and replyTo are passed as the state holders themselves, not their current
		// values.
		onInputChange(
			sendOnEnter,
			input,
			scope,
			myId,
			members,
			chat,
			pending,
			replyTo,
			app,
			messages,
			editing,
			listState,
			tfv
		)
	}
}
