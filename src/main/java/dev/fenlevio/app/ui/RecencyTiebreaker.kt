/*
 * Wraps another chat order and breaks its ties by recency, so chats that are equal under base are
 * ordered among themselves.
 */
package dev.fenlevio.app.ui

import androidx.compose.runtime.MutableState

import dev.fenlevio.app.data.ChatSummary

// Falls back to most recent first when the base comparator ties.
class RecencyTiebreaker(
    private val base: Comparator<ChatSummary>,
    private val bumped: MutableState<List<String>>
) : Comparator<ChatSummary> {
    override fun compare(a: ChatSummary, b: ChatSummary): Int {
        var result = base.compare(a, b)
        if (result == 0) {
            // The arguments are swapped, so a larger recency value sorts first.
            result = compareValues(
                recency(bumped, b),
                recency(bumped, a)
            )
        }
        return result
    }
}
