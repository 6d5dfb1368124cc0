/*
 * Renders one row of a grouped mail list. It previews the thread with the group's first message,
 * the larger of its folder and thread counts, and an unread flag, then hangs a dropdown menu on
 * the row. The menu's open flag is remembered state: the row's menu action sets it and dismissal
 * clears it.
 */
package dev.fenlevio.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import dev.fenlevio.app.data.MailMsg

@Composable
internal fun LazyItemScope.MailListItem(
	items: List<List<MailMsg>>,
	index: Int,
	outgoing: Boolean,
	onOpen: (MailMsg) -> Unit,
	onRowReply: (MailMsg) -> Unit,
	onRowForward: (MailMsg) -> Unit,
	onRowDelete: (MailMsg) -> Unit,
) {
	val group = items[index]
	// first() throws on an empty group, so each group must hold a message.
	val m = group.first()
	val countInViewedFolder = group.size
	// For example, 2 messages here with threadCount 5 give displayCount 5, while threadCount 0
	// gives 2.
	val rawThreadQty = group.maxOfOrNull { it.threadCount } ?: 0
	// The thread may hold more messages than this folder shows
	val displayCount = maxOf(countInViewedFolder, rawThreadQty)
	// This flag is kept per row and is lost when the item leaves composition.
	val rowMenuOpen = remember { mutableStateOf(false) }
	// The row counts as unread if any message is unseen, even when the preview is read.
	val threadHasUnread = group.any { !it.seen }
	Box(Modifier.animateItem()) {
		Column {
			MailThreadRow(
				preview = m,
				count = displayCount,
				threadHasUnread = threadHasUnread,
				outgoing = outgoing,
				onMenuOpen = OpenRowMenuAction(rowMenuOpen),
				onOpen = OpenMessageAction(onOpen, m),
			)
			HorizontalDivider(thickness = 1.dp, color = card)
		}
		DropdownMenu(
			expanded = rowMenuOpen.value,
			onDismissRequest = { rowMenuOpen.value = false },
		) {
			with(RowMenuContent(onRowReply, m, onRowForward, onRowDelete, rowMenuOpen)) { invoke() }
		}
	}
}
