package dev.fenlevio.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class PendingItemContent(
    private val items: List<PendingMsg>,
) : @Composable LazyItemScope.(Int) -> Unit {
    /**
     * Draws the pending entry at index; the LazyItemScope receiver is not used.
     */
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val p = items[index]
        PendingBubble(p)
    }
}
