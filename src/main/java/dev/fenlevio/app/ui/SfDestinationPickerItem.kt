/*
 * Draws one library entry of a picker list as a tappable row. A tap points the picker's shared
 * state at that library's root and fetches its listing. The caller owns every MutableState passed
 * in and the item list, so a tap changes what all other readers of those states see. Content must
 * run inside a lazy list item, since it takes that item's LazyItemScope and an index into items.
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.fenlevio.app.data.SeafileApi
import dev.fenlevio.app.data.SfEntry
import dev.fenlevio.app.data.SfRepo
import kotlinx.coroutines.CoroutineScope

/** One library row; clicking it selects the library and lists its root. */
class SfDestinationPickerItem(
    private val items: List<*>,
    private val coroutineScope: CoroutineScope,
    private val api: SeafileApi,
    private val ridState: MutableState<String>,
    private val rnameState: MutableState<String>,
    private val pathState: MutableState<String>,
    private val entriesState: MutableState<List<SfEntry>>,
    private val loadingState: MutableState<Boolean>
) {
    @Composable
    fun Content(itemScope: LazyItemScope, i: Int) {
        with(itemScope) {
            // items must hold an SfRepo at index i; any other element type throws
            // ClassCastException, and an index outside the list throws IndexOutOfBoundsException.
            val repo = items[i] as SfRepo
            Row(
                Modifier.fillMaxWidth()
                    .clickable {
                        // The library id, name and root path are set at once, before listDir runs
                        // in the coroutine.
                        ridState.value = repo.id; rnameState.value = repo.name; pathState.value = "/"
                        // Lists by repo.id rather than ridState, using the row's own repo; entries
                        // are replaced only when listDir returns.
                        coroutineScope.runLoading(loadingState) { entriesState.value = api.listDir(repo.id, "/") }
                    }
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                Text("📚", fontSize = 22.sp, modifier = Modifier.padding(end = 12.dp))
                Text(repo.name, color = ink, fontSize = 16.sp)
            }
        }
    }
}
