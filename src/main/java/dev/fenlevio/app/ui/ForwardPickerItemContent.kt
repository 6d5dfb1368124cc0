/*
 * Draws one tappable chat row for a lazy list: a 40dp circular badge with the title's first
 * letter, then the full title. The instance holds the chat list and pick callback, and each invoke
 * call looks up its chat by index. Tapping anywhere on the row passes that chat to the callback.
 */
package dev.fenlevio.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.fenlevio.app.data.ChatSummary

internal class ForwardPickerItemContent(
    private val items: List<ChatSummary>,
    private val onPick: (ChatSummary) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Index must be within items.size, or the list lookup throws.
        val item = items[index]
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onPick(item) }
                .padding(vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Clip runs before background, so the fill is confined to the circle.
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(CircleShape)
                    .background(card),
                contentAlignment = Alignment.Center,
            ) {
                // For example, "alice" shows "A"; an empty title or one starting with a space
                // gives a blank letter, so "?" is shown.
                Text(
                    text = item.displayTitle.take(1).uppercase().ifBlank { "?" },
                    color = ink,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            // Empty or whitespace-only titles fall back to the fixed label.
            Text(
                text = item.displayTitle.ifBlank { "Диалог" },
                color = ink,
                fontSize = 16.sp,
                modifier = Modifier.padding(start = 12.dp),
            )
        }
    }
}
