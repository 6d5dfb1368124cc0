/*
 * Renders chat summaries as tappable rows in a lazy list. UserProfileItemContent takes the summary
 * at the given index and remembers an OpenDirectChatAction built from the dismiss callback, the
 * open-direct callback and that summary. It then hands the summary and the action to
 * ChatSummaryItem. ChatSummaryItem draws a full-width row with rounded corners, a size-40 avatar
 * and a single-line title.
 */
package dev.fenlevio.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.fenlevio.app.data.ChatSummary

internal class UserProfileItemContent(
    private val items: List<ChatSummary>,
    private val onDismiss: () -> Unit,
    private val onOpenDirect: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val c = items[i]
        // Remembered against the summary and both callbacks, so recomposition keeps the same click
        // handler unless one of them changes.
        val onRow = remember(onDismiss, onOpenDirect, c) {
            OpenDirectChatAction(
                onDismiss = onDismiss,
                onOpenDirect = onOpenDirect,
                chat = c,
            )
        }
        ChatSummaryItem(c, onRow)
    }
}

/** Строка чата в шторке профиля (общие группы): аватар и название. */
@Composable
internal fun ChatSummaryItem(c: ChatSummary, onClick: () -> Unit) {
    // The clip comes before clickable, so the press feedback stays inside the 12dp rounded
    // corners.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The avatar receives the raw title, even when it is blank, not the fallback label shown
        // in the text.
        SheetAvatar(c.displayTitle, c.avatarUrl, size = 40)
        // A blank title shows the fallback label instead, and a long title is cut to one line
        // ending in an ellipsis.
        Text(
            text = c.displayTitle.ifBlank { "Группа" },
            modifier = Modifier.padding(start = 12.dp),
            color = ink,
            fontSize = 15.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
