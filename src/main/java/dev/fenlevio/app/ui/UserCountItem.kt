/*
 * Composable lazy-list row that shows how many users are currently in the shared users state.
 * Because it reads users.value during composition, the text updates whenever that state is
 * replaced.
 */
package dev.fenlevio.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/** List item for user count. */
class UserCountItem(
    private val users: MutableState<List<JSONObject>?>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // Show current users count.
        val list = users.value
        // A null list shows as 0, so a list of 3 users gives "Пользователей: 3" and null gives
        // "Пользователей: 0".
        val countText = "Пользователей: " + (list?.size ?: 0)
        Text(
                text = countText,
                color = muted,
                fontSize = 12.sp,
                modifier = Modifier.padding(start = 20.dp, top = 4.dp, bottom = 4.dp)
            )
    }
}
