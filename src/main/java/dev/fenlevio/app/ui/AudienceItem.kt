/*
 * Draws one row of a lazy audience picker from a list of JSON user objects. The row shows a check
 * mark, the user's name and their login. Tapping the row passes the row's current state, the
 * shared snapshot list and the login to ToggleAudienceAction.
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
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

internal class AudienceItem(
    private val items: List<JSONObject>,
    private val audience: SnapshotStateList<String>,
) {
    @Composable operator fun invoke(scope: LazyItemScope, index: Int) {
        val user = items[index]
        val login = user.optString("login")
        val dn = user.optString("display_name")
        // A blank display name, or a missing one that optString returns as empty, falls back to
        // the login: for display_name "  " and login "ann" the row reads "ann  @ann".
        val name = if (dn.isBlank()) login else dn
        // Reading the snapshot list here makes the row recompose when the list's contents change.
        val on = audience.contains(login)
        // The click handler is remembered by on and login, so it is rebuilt only when one of them
        // changes.
        val itemMod = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).clickable(onClick = remember(on, login) { ToggleAudienceAction(on, audience, login) }).padding(horizontal = 4.dp, vertical = 8.dp)
        Row(itemMod, verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            val checkColor = if (on) accent else muted
            Text(if (on) "☑" else "☐", color = checkColor, fontSize = 18.sp)
            Text(
                "$name  @$login", modifier = Modifier.padding(start = 10.dp), color = ink,
                fontSize = 14.sp, overflow = TextOverflow.Ellipsis, maxLines = 1,
            )
        }
    }
}
