/*
 * Builds one history row from a JSON entry in the shared items list: invoke casts the entry,
 * derives an author label and an optional size label, then emits a column with the time and a
 * joined detail line, followed by a 1dp divider.
 */
package dev.fenlevio.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

// Row content for one history entry: time, then author and size, followed by a divider.
class SfHistoryItem(
    private val items: List<Any?>,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // Every element of items must be a JSONObject, or this cast throws.
        val e = items[index] as JSONObject
        // Falls back to user_name, then a dash, when creator_name is blank.
        val made = e.optString("creator_name").ifBlank { e.optString("user_name") }.ifBlank { "—" }
        // optLong gives 0 when the size is absent or unparsable, so zero or negative sizes leave
        // no size part.
        val size = e.optLong("size").let { if (it > 0) sfSize(it) else null }
        // made is never null, so there are one or two parts, e.g. "X · Y" with a size, or just "X"
        // without one.
        val rightParts = listOfNotNull(made, size?.takeIf { it.isNotBlank() })
        Column(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(sfHistWhen(e), color = ink, fontSize = 14.sp, fontWeight = FontWeight.Medium)
            Text(rightParts.joinToString(" · "), color = muted, fontSize = 12.sp, modifier = Modifier.padding(top = 2.dp))
        }
        Box(Modifier.fillMaxWidth().height(1.dp).background(card))
    }
}
