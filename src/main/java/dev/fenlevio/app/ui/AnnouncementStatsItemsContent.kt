/*
 * Renders the lazy-list slot at index as a UserStatRow for items[index]; an index outside the list
 * throws IndexOutOfBoundsException.
 */
package dev.fenlevio.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import dev.fenlevio.app.data.AnnouncementUserStat

class AnnouncementStatsItemsContent(private val items: List<AnnouncementUserStat>) {

	@Composable
	operator fun invoke(scope: LazyItemScope, index: Int) {
		val stat = items[index]
		UserStatRow(stat)
	}
}
