/*
 * Renders one clickable chip per repository tag inside a flow row. A chip is drawn solid when its
 * tag id is in fileTagIds and faintly tinted otherwise. A click hands scope, the shared busy flag
 * and a SfTagsToggleBlock for that tag to sfTagsDialogAct. While busy is true, every chip is
 * disabled.
 */
package dev.fenlevio.app.ui

import android.graphics.Color as AndroidColor
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.fenlevio.app.data.SeafileApi
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

@OptIn(ExperimentalLayoutApi::class)
internal class SfTagsRowContent(
    private val repoTags: MutableState<List<JSONObject>?>,
    private val fileTagIds: Set<Int>,
    private val scope: CoroutineScope,
    private val api: SeafileApi,
    private val repoId: String,
    private val path: String,
    private val busy: MutableState<Boolean>,
    private val fileTags: MutableState<List<JSONObject>>,
) {

    @Composable
    operator fun invoke(flowRowScope: FlowRowScope) {
        // invoke requires repoTags.value to be non-null; a null list throws NullPointerException
        // here.
        for (tag in repoTags.value!!) {
            // optInt yields 0 when repo_tag_id is missing, so such a tag counts as attached only
            // if fileTagIds contains 0.
            val tagId = tag.optInt("repo_tag_id")
            val attached = tagId in fileTagIds
            // Fall back to the theme accent when the tag colour cannot be parsed
            val chipColor = runCatching {
                Color(
                    AndroidColor.parseColor(
                        tag.optString("tag_color").ifBlank { "#E9475A" }
                    )
                )
            }.getOrDefault(accent)
            // The lambda is kept across recompositions and rebuilt when any key changes, such as
            // attached flipping, so the toggle block gets the chip's current attached value.
            val onClick: () -> Unit = remember(scope, attached, tagId, api, repoId, path) {
                { sfTagsDialogAct(scope, busy, SfTagsToggleBlock(attached, api, repoId, path, tagId, fileTags)) }
            }
            // Reading busy.value here ties the chips' enabled state to the flag, so they disable
            // and re-enable as it changes.
            val enabled = !busy.value
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(16.dp))
                    .background(if (attached) chipColor else chipColor.copy(alpha = 0.18f))
                    .clickable(enabled = enabled, onClick = onClick)
                    .padding(horizontal = 12.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // White text on solid chips, ink on tinted ones; a missing tag_name shows an empty
                // label.
                Text(
                    text = tag.optString("tag_name"),
                    color = if (attached) Color.White else ink,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}
