/*
 * Draws the group header: a round 84 dp avatar, then the group title with an edit pencil under it.
 * It reads groupAvatar and title from MutableState objects that the caller owns. Its only outputs
 * are setting viewAvatar or editTitle to true and launching the picker. The picker's Uri result
 * goes to the launcher's own callback, not to this class. Because it reads the states' values
 * while composing, it redraws when they change.
 */
package dev.fenlevio.app.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import dev.fenlevio.app.data.Attachment
import java.util.Locale

/**
 * Row state for the group header. This item only ever sets viewAvatar and
 * editTitle to true and never clears them.
 */
class GroupAvatarItem(private val avatarPicker: ManagedActivityResultLauncher<String, Uri?>, private val groupAvatar: MutableState<String>, private val viewAvatar: MutableState<Boolean>, private val title: MutableState<String>, private val editTitle: MutableState<Boolean>) {
    @Composable
    public operator fun invoke(scope: LazyItemScope) {
        Column(modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // The literal string "null" counts as no avatar, the same as a blank value, so "null"
            // shows the letter fallback and a tap opens the picker. This value is worked out again
            // on each recomposition, and the tap lambda uses the one from the latest pass.
            val isCustom: Boolean = !groupAvatar.value.isBlank() && groupAvatar.value != "null"
            // Tap shows the avatar (or opens the picker when none is set); holding always opens the picker.
            Box(modifier = Modifier.size(84.dp).clip(CircleShape).background(card).tapOrHold(HOLD_MS, {
                if (isCustom) {
                    viewAvatar.value = true
                }
                else {
                    avatarPicker.launch("image/*")
                }
            }, {
                avatarPicker.launch("image/*")
            }), contentAlignment = Alignment.Center) {
                if (isCustom) {
                    // Crop scales the image to fill the whole box and trims the overflow, so the
                    // circle clip leaves no empty edges whatever the image's shape.
                    AsyncImage(model = Attachment.absoluteUrl(groupAvatar.value), contentDescription = null, modifier = Modifier.fillMaxSize().clip(CircleShape), contentScale = ContentScale.Crop)
                }
                else {
                    // Shows the first character. "anna" gives "A", an empty title gives "" and
                    // then "?", and " x" gives a blank " " and then "?". Locale.ROOT keeps the
                    // result the same on every device language.
                    Text(text = title.value.take(1).uppercase(Locale.ROOT).ifBlank { "?" }, color = ink, fontSize = 34.sp, fontWeight = FontWeight.Bold)
                }
            }
            Row(modifier = Modifier.padding(top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                // A blank title shows a placeholder label. The fallback is only for display, and
                // title keeps the blank value.
                Text(text = title.value.ifBlank { "Группа" }, color = ink, fontSize = 20.sp, fontWeight = FontWeight.SemiBold, overflow = TextOverflow.Ellipsis, maxLines = 1)
                // Only the 18 dp icon reacts to a click. Tapping the title text does nothing.
                Icon(imageVector = Icons.Filled.Edit, contentDescription = "Изменить название", modifier = Modifier.padding(start = 6.dp).size(18.dp).clickable {
                    editTitle.value = true
                }, tint = accent)
            }
        }
    }
}
