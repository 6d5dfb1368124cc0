/*
 * Sorts ChatSummary items with RecencyTiebreaker wrapped around PinnedFirstComparator. Both read
 * Compose states, so changing a state reorders the same list without building new comparators.
 */
package dev.fenlevio.app.ui

import androidx.compose.runtime.mutableStateOf
import dev.fenlevio.app.data.ChatSummary
import org.junit.Assert.assertEquals
import org.junit.Test

/** The chat list's order: pinned first, then chats bumped by live messages (latest first), then the newest last message. */
class ChatOrderTest {
    private fun chat(id: String, at: String) = ChatSummary(id, "group", id, "", "", at, "", 0, 0, emptyList())

    @Test fun pinnedFirstThenBumpsThenRecency() {
        // b's time is 07:00Z on January 3, still the newest. d has no time and sorts last.
        val chats = listOf(chat("d", ""), chat("c", "2024-01-02T10:00:00Z"), chat("b", "2024-01-03T10:00:00+03:00"), chat("a", "2024-01-01T10:00:00Z"))
        val pinned = mutableStateOf(setOf("a"))
        val bumped = mutableStateOf(emptyList<String>())
        fun order() = chats.sortedWith(RecencyTiebreaker(PinnedFirstComparator(pinned), bumped)).map { it.id }
        assertEquals(listOf("a", "b", "c", "d"), order())
        bumped.value = listOf("d", "c")
        // Bumped chats follow the list's order, d before c, after the pinned chat and ahead of the
        // rest.
        assertEquals(listOf("a", "d", "c", "b"), order())
        pinned.value = emptySet()
        // Without pins, a falls to the end by its date, which is the oldest.
        assertEquals(listOf("d", "c", "b", "a"), order())
    }
}
