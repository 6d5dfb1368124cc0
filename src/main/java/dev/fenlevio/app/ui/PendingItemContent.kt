/*
 * Lazy-list item content for pending messages: draws a PendingBubble for the entry at the given
 * index, ignoring the scope.
 */
package dev.fenlevio.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class PendingItemContent(
    private val items: List<PendingMsg>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val p = items[index]
        PendingBubble(p)
    }
}
