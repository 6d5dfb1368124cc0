/*
 * Draws one row of an admin user list from a user's JSON record: an initial avatar, the display
 * name with a badge for inactive accounts, the login, linked mail and files logins, counts and
 * storage, and registration and last-login times. The class holds the shared list and a selection
 * state, and a lazy list calls it with an item index. Clicking a row passes the record and that
 * state to SelectUserAction, and each row ends with a one-pixel divider.
 */
package dev.fenlevio.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

class AdminUserItem(
    private val items: List<JSONObject>,
    private val detailUser: MutableState<JSONObject?>
) {
    /**
     * The index must lie within items, since items[index] is read without a bounds check; the user
     * record is re-read on every recomposition.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val u = items[index]
        val userId = u.optString("id")
        val login = u.optString("login")
        // When the name field holds JSON null, optString gives the text "null", so it is dropped
        // like an empty value and the login is shown instead; for display_name null and login
        // "anna", the name is "anna".
        val displayName = u.optString("display_name").takeIf { it != "null" }.orEmpty().ifBlank { login }
        // optBoolean accepts only a boolean or a "true"/"false" string, so a numeric flag falls
        // through to optInt: 0 gives false, and a missing field defaults to 1 and gives true.
        val isActive = u.optBoolean("is_active", u.optInt("is_active", 1) == 1)
        // The click handler is remembered per record, so the same object is kept across
        // recompositions until u changes.
        Row(
            modifier = Modifier.fillMaxWidth()
                .clickable(onClick = remember(u) { SelectUserAction(u, detailUser) })
                .padding(horizontal = 16.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Avatar
            Box(
                modifier = Modifier
                    .size(46.dp).clip(CircleShape)
                    .background(if (isActive) card else card.copy(alpha = 0.4f)),
                contentAlignment = Alignment.Center
            ) {
                // Takes the first character uppercased, and falls back to "?" only when both
                // display name and login are empty.
                val initial = displayName.take(1).uppercase().ifBlank { "?" }
                Text(initial, color = if (isActive) ink else muted, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
            }
            Column(
                modifier = Modifier.weight(1f).padding(start = 12.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Name row
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        displayName,
                        modifier = Modifier.weight(1f),
                        color = if (isActive) ink else muted,
                        fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
                        overflow = TextOverflow.Ellipsis, maxLines = 1
                    )
                    // The red "заблокирован" badge appears only for inactive users, next to the
                    // greyed name.
                    if (!isActive) Text("  заблокирован", color = badgeRed, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                }
                // Login
                Text("@$login", color = muted, fontSize = 13.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
                // Mail / files logins
                val managedParts = listOfNotNull(
                    u.optString("mail_login").takeIf { it.isNotBlank() && it != "null" }?.let { "✉ $it" },
                    u.optString("files_login").takeIf { it.isNotBlank() && it != "null" }?.let { "🗂 $it" }
                )
                // The mail and files logins are each kept only when neither blank nor the "null"
                // text; the line is skipped entirely when both are absent.
                if (managedParts.isNotEmpty()) {
                    Text(managedParts.joinToString("  ·  "), color = accent, fontSize = 12.sp, fontWeight = FontWeight.Medium, overflow = TextOverflow.Ellipsis, maxLines = 1)
                }
                // Stats (single line)
                val msgCount = u.optInt("message_count")
                val fileCount = u.optInt("attachment_count")
                // A missing count becomes 0 through optInt, and missing storage text becomes "0
                // B", so the stats line never shows empty gaps.
                val storage = u.optString("storage_human").ifBlank { "0 B" }
                Text("Сообщений: $msgCount · Файлов: $fileCount · $storage", color = muted, fontSize = 12.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
                // Meta dates (single line)
                val created = adminTs(u.optString("created_at"))
                val lastLogin = adminTs(u.optString("last_login_at"))
                Text("Рег: $created · Вход: $lastLogin", color = muted, fontSize = 12.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
            }
        }
        // The divider is a sibling placed after the Row, so it spans the full width under the
        // row's padding rather than inside it.
        Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(card))
    }
}
