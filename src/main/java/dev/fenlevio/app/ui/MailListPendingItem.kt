/*
 * Renders one pending list item: the pending row, animated as the list changes, followed by a 1 dp
 * divider in the card color.
 */
package dev.fenlevio.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Элемент LazyList для pending: строка + разделитель под ней.
 * class с операторным invoke.
 */
internal class MailListPendingItem(
    private val pending: MailPending,
    private val onDismissPending: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // animateItem is a LazyItemScope member, so the scope is brought in with with().
        MailPendingRow(pending, onDismissPending, modifier = with(scope) { Modifier.animateItem() })
        HorizontalDivider(thickness = 1.dp, color = card)
    }
}
