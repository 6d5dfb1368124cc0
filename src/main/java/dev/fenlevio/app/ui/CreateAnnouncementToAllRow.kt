/*
 * Draws the header row that chooses whether an announcement goes to everyone: a bold label that
 * takes the free width, and a pill that shows the current choice and flips the shared toAll state
 * when tapped.
 */
package dev.fenlevio.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class CreateAnnouncementToAllRow(
    private val toAll: MutableState<Boolean>,
) {

    @Composable
    operator fun invoke(item: LazyItemScope) {
        Row(Modifier.padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) lets the label fill the spare width, which pushes the pill to the row's
            // end.
            Text(
                "Кому показать",
                Modifier.weight(1f),
                color = ink,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold
            )
            // The pill reads Всем while toAll is true and Выбрать otherwise. clip comes before
            // background so the fill is rounded, and clickable comes before padding so taps on the
            // padding also count.
            Text(
                if (toAll.value) "Всем" else "Выбрать",
                Modifier
                    .clip(RoundedCornerShape(20.dp))
                    .background(card)
                    .clickable {
                        toAll.value = !toAll.value
                    }
                    .padding(horizontal = 14.dp, vertical = 8.dp),
                color = accent,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}
