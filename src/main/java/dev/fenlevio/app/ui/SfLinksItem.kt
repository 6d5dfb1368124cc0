/*
 * Renders one share-link row for a lazy list: the link, its view count, and a cross whose click
 * runs a RemoveLinkAction. The class holds the inputs shared by every row, so each call needs only
 * an index. That index picks the item, and the row passes the item, scope, api, repoId and links
 * state to the action.
 */
package dev.fenlevio.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import dev.fenlevio.app.data.SeafileApi

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

class SfLinksItem(
    private val items: List<JSONObject>,
    private val coroutineScope: CoroutineScope,
    private val api: SeafileApi,
    private val repoId: String,
    private val links: MutableState<List<JSONObject>>
) {
  @Composable
  operator fun invoke(lazyScope: LazyItemScope, index: Int) {
    // The index must lie within items, or this throws.
    val item = items[index]
    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically) {
      Column(Modifier.weight(1f)) {
        Text(item.optString("link"), color = accent, fontSize = 12.sp, maxLines = 1,
            overflow = TextOverflow.Ellipsis)
        // optInt gives 0 when view_cnt is missing or not numeric.
        Text("Просмотров: ${item.optInt("view_cnt")}", color = muted, fontSize = 11.sp)
      }
      Text("✕", color = badgeRed, fontSize = 17.sp,
          modifier = Modifier.clickable(
              onClick = remember(item, coroutineScope, api, repoId) {
                // Keyed on item, scope, api and repoId, the handler is rebuilt only when one of
                // those changes, not on every recomposition.
                RemoveLinkAction(item = item,
                    coroutineScope = coroutineScope,
                    api = api,
                    repoId = repoId,
                    links = links)
              }).padding(start = 10.dp, end = 4.dp))
    }
    // A one-dp divider in the card colour goes under each row.
    Box(Modifier.fillMaxWidth().height(1.dp).background(card))
  }
}
