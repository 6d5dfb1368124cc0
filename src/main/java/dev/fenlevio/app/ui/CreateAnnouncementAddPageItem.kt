/*
 * Draws a tappable text row that appends a new default PageDraft to the end of the shared pages
 * list, then a 10 dp gap. Because pages is a SnapshotStateList, Compose sees the add, and any
 * content built from the list recomposes.
 */
package dev.fenlevio.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class CreateAnnouncementAddPageItem(private val pages: SnapshotStateList<PageDraft>) {

	/**
	 * The tap area includes the 8 dp vertical padding, because clickable comes before padding in
	 * the modifier chain.
	 */
	@Composable
	operator fun invoke(scope: LazyItemScope) {
		// «Добавить страницу»
		Text(
			"＋ Добавить страницу",
			color = accent, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
			modifier = Modifier
				.clickable { pages.add(PageDraft()) }
				.padding(vertical = 8.dp)
		)
		Spacer(Modifier.height(10.dp))
	}
}
