/*
 * Draws the audience part of an announcement form inside a lazy list item: a summary of the picked
 * logins from the shared audience list, then a search field whose edits write straight back to
 * userQuery.
 */
package dev.fenlevio.app.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class CreateAnnouncementAudienceFields(
    private val audience: SnapshotStateList<String>,
    private val userQuery: MutableState<String>,
) {

    @Composable
    operator fun invoke(item: LazyItemScope) {
        // Each login gets an @ prefix, so [ivan, olga] reads "@ivan, @olga"; an empty list shows
        // no summary line.
        if (audience.isNotEmpty()) {
            Text(
                "Выбрано: " + audience.joinToString(", ") { "@$it" },
                Modifier.padding(bottom = 6.dp),
                color = muted,
                fontSize = 12.sp
            )
        }
        FieldBox(
            "Поиск сотрудника",
            userQuery.value,
            { userQuery.value = it },
        )
        Spacer(Modifier.height(6.dp))
    }
}
