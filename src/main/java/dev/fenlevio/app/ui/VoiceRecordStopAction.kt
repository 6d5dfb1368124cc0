/*
 * Wraps the stop-recording action as a no-argument callback that passes the recorder and the chat
 * screen's state to onVoiceRecordStop.
 */
package dev.fenlevio.app.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import dev.fenlevio.app.AppState
import dev.fenlevio.app.data.ChatSummary
import dev.fenlevio.app.voice.VoiceRecorder
import kotlinx.coroutines.CoroutineScope

class VoiceRecordStopAction(
    val recorder: VoiceRecorder,
    val pending: SnapshotStateList<*>,
    val scope: CoroutineScope,
    val recordStartedAt: MutableLongState,
    val isRecording: MutableState<*>,
    val replyTo: MutableState<*>,
    val messages: SnapshotStateList<*>,
    val listState: LazyListState,
    val app: AppState,
    val myId: String,
    val members: Map<*, *>,
    val chat: ChatSummary
) : Function0<Unit> {

	override fun invoke() {
		// recordStartedAt and isRecording are passed as the mutable holders themselves, so
		// whatever onVoiceRecordStop writes to them reaches the screen. The call's Unit result is
		// returned directly.
		return onVoiceRecordStop(
			recorder,
			pending,
			scope,
			recordStartedAt,
			isRecording,
			replyTo,
			messages,
			listState,
			app,
			myId,
			members,
			chat
		)
	}
}
