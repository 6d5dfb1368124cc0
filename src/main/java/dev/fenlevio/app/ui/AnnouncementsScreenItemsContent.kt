/*
 * Renders the announcement at index as an AnnouncementCard. Its stats callback writes that
 * announcement into the shared stats state, so Compose code reading that state recomposes with it.
 */
package dev.fenlevio.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import dev.fenlevio.app.data.AdminAnnouncement

class AnnouncementsScreenItemsContent(
	private val items: List<AdminAnnouncement>,
	private val stats: MutableState<AdminAnnouncement?>
) {

	@Composable
	operator fun invoke(scope: LazyItemScope, index: Int) {
		val ann = items[index]
		AnnouncementCard(ann, onStats = { stats.value = ann })
	}
}
