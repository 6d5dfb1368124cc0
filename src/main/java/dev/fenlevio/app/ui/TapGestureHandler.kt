/*
 * Sets up tap detection for one message. A press is handled by an UnpinPressHandler built from the
 * chat, the message and the unpin-hold progress. A tap passes the message id to jumpToMessage,
 * together with the message list, list state and highlight state.
 */
package dev.fenlevio.app.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.input.pointer.PointerInputScope
import dev.fenlevio.app.AppState
import dev.fenlevio.app.data.ChatSummary
import dev.fenlevio.app.data.Message
import kotlinx.coroutines.CoroutineScope

class TapGestureHandler(
    private val scope: CoroutineScope,
    private val app: AppState,
    private val chat: ChatSummary,
    private val message: Message,
    private val unpinHoldState: MutableFloatState,
    private val messages: SnapshotStateList<Message>,
    private val listState: LazyListState,
    private val highlightedIdState: MutableState<String>
) {
    suspend fun onPointerInput(
        pointerScope: PointerInputScope
    ) {
        // detectTapGestures keeps handling gestures in a loop, so this call returns only when the
        // pointer input is cancelled. A new UnpinPressHandler is built on each call.
        pointerScope.detectTapGestures(
            onPress = UnpinPressHandler(
                scope,
                app,
                chat,
                message,
                unpinHoldState
            ),
            onTap = {
                jumpToMessage(messages, scope, listState, highlightedIdState, message.id)
            }
        )
    }
}
