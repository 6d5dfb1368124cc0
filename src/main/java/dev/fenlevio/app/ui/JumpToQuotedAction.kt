/*
 * Wraps the jumpToQuoted helper as a no-argument click callback bound to one message.
 */
package dev.fenlevio.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.foundation.lazy.LazyListState

import dev.fenlevio.app.data.Message

import kotlinx.coroutines.CoroutineScope

/** Jump to the message quoted by a message. */
internal class JumpToQuotedAction(
    private val msg: Message,
    private val messages: SnapshotStateList<Message>,
    private val scope: CoroutineScope,
    private val listState: LazyListState,
    private val highlightedId: MutableState<String>,
) : () -> Unit {
    /**
     * Passes the bound list, scroll state and highlight holder with the message; the lookup and
     * scrolling happen in jumpToQuoted.
     */
    override fun invoke() {
        jumpToQuoted(messages, scope, listState, highlightedId, msg)
    }
}
