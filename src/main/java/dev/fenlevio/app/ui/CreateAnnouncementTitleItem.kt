/*
 * Renders the announcement title field as a lazy-list item. It reads and writes the shared title
 * state, so each edit is stored there and the field recomposes with the new value.
 */
package dev.fenlevio.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Вынесено из `LazyListScope.item { }` в CreateAnnouncement. */
internal class CreateAnnouncementTitleItem(private val titleState: MutableState<String>) {

	@Composable
	operator fun invoke(scope: LazyItemScope) {
		// The field shows titleState's current value, and each new string goes straight back into
		// that state.
		FieldBox("Заголовок", titleState.value) { titleState.value = it }
		Spacer(Modifier.height(10.dp))
	}
}
