package dev.fenlevio.app.ui

import androidx.compose.runtime.State

import dev.fenlevio.app.data.ChatSummary

// Descending on "is pinned", so pinned chats come first.
class PinnedFirstComparator(
    private val pinned: State<Set<String>>
) : Comparator<ChatSummary> {
    /**
     * Arguments are swapped so true sorts before false. The pinned set is read on every
     * comparison.
     */
    override fun compare(a: ChatSummary, b: ChatSummary): Int =
        compareValues(
            pinned.value.contains(b.id),
            pinned.value.contains(a.id)
        )
}
