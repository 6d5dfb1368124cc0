/*
 * Intercepts Enter key-downs in the composer and either sends the draft through submit or inserts
 * a newline at the caret. The choice depends on the sendOnEnter setting and the Shift/Ctrl
 * modifiers. Every other piece of state it holds is handed to submit unchanged.
 */
package dev.fenlevio.app.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

import dev.fenlevio.app.AppState
import dev.fenlevio.app.data.ChatSummary
import dev.fenlevio.app.data.Member
import dev.fenlevio.app.data.Message

import kotlinx.coroutines.CoroutineScope

/**
 * Enter key handling for the composer. With `sendOnEnter`, Enter sends and
 * Shift/Ctrl+Enter inserts a newline; otherwise Ctrl+Enter sends and Enter
 * inserts a newline.
 */
internal class EnterKeyHandler(
    private val sendOnEnter: State<Boolean>,
    private val scope: CoroutineScope,
    private val myId: String,
    private val members: Map<String, Member>,
    private val chat: ChatSummary,
    private val pending: SnapshotStateList<PendingMsg>,
    private val input: MutableState<TextFieldValue>,
    private val editing: MutableState<Message?>,
    private val app: AppState,
    private val messages: SnapshotStateList<Message>,
    private val replyTo: MutableState<Message?>,
    private val listState: LazyListState,
) : (KeyEvent) -> Boolean {
    override fun invoke(k: KeyEvent): Boolean {
        // Only key-down is handled; key-ups and other keys fall through to return false, so the
        // text field processes them normally.
        if (k.type == KeyEventType.KeyDown && k.key == Key.Enter) {
            // Example: with sendOnEnter true, Shift+Enter gives send false, so a newline is
            // inserted; with it false, Ctrl+Enter gives send true. The setting is read on each
            // press, so a change applies immediately.
            val send = if (sendOnEnter.value) !k.isShiftPressed && !k.isCtrlPressed
                       else k.isCtrlPressed
            if (send) {
                submit(scope, myId, members, chat, pending, input,
                    editing, app, messages, replyTo, listState)
            } else {
                // newline at cursor
                input.value.let { v ->
                    val sel = v.selection
                    // Any selected text is replaced by the newline, and the caret goes just after
                    // it at start + 1.
                    val t = v.text.replaceRange(sel.start, sel.end, "\n")
                    input.value = v.copy(text = t, selection = TextRange(sel.start + 1))
                }
            }
            // Consumed in both branches so the field does not also insert its own newline on
            // Enter.
            return true
        }
        return false
    }
}
