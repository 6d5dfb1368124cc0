/*
 * Draws one row of the destination picker as a lazy-list item. invoke reads the entry at the given
 * index from the captured list, builds an SfEntryClick over the shared p, rid, entries and loading
 * states, and shows a fixed glyph beside the entry name.
 */
package dev.fenlevio.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.fenlevio.app.data.SeafileApi
import dev.fenlevio.app.data.SfEntry
import kotlinx.coroutines.CoroutineScope

// Row content for one folder entry in the destination picker list.
class SfDestinationPickerDirItem(
    private val items: List<SfEntry>,
    private val coroutineScope: CoroutineScope,
    private val api: SeafileApi,
    private val p: MutableState<String>,
    private val rid: MutableState<String>,
    private val entries: MutableState<List<SfEntry>>,
    private val loading: MutableState<Boolean>,
) {
    /**
     * Only e, coroutineScope and api key the remember. p, rid, entries and loading are the same
     * holders on every call, so the handler reads their current values when clicked.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must be valid for items; the click handler is rebuilt whenever the entry at this
        // index changes.
        val e = items[index]
        // The whole row is the click target.
        val onClick = remember(e, coroutineScope, api) { SfEntryClick(e, p, api, rid, entries, coroutineScope, loading) }
        // clickable comes before padding, so the 16 by 12 dp padding lies inside the touch area.
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick)
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // The 12 dp end padding spaces the glyph from the name.
            Text("\ud83d\udcc1", fontSize = 20.sp, modifier = Modifier.padding(end = 12.dp))
            Text(e.name, color = ink, fontSize = 15.sp)
        }
    }
}
