/*
 * Draws one editable card for a page draft in a lazy list: a header with the page number and an
 * optional remove link, a text field, an optional image preview, and a row to pick, replace or
 * clear the image. The card reads its draft from items by index, while the page count and removal
 * use the separate pages list. The picker launcher and imgTarget are shared by every card, so
 * whichever card is tapped last decides where the picked image goes.
 */
package dev.fenlevio.app.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

/**
 * Holds the lists and the picker state shared by every card, so one instance can render any index
 * by calling invoke.
 */
internal class CreateAnnouncementItem(
    private val items: List<PageDraft>,
    private val pages: SnapshotStateList<PageDraft>,
    private val picker: ManagedActivityResultLauncher<String, Uri?>,
    private val imgTarget: MutableState<Int>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val draft = items[i]
        Column(
            Modifier.fillMaxWidth().padding(bottom = 10.dp)
                .clip(RoundedCornerShape(14.dp)).background(card).padding(12.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The label is one-based, so i = 0 shows page 1; weight(1f) fills the row and
                // pushes the remove link to the right edge.
                Text("Страница ${i + 1}", color = muted, fontSize = 12.sp,
                     fontWeight = FontWeight.SemiBold,
                     modifier = Modifier.weight(1f))
                // The remove link is shown only when pages has more than one entry, so this card
                // never offers to delete the last remaining page.
                if (pages.size > 1) {
                    Text("Удалить", color = badgeRed, fontSize = 12.sp,
                         modifier = Modifier.clickable(onClick = RemovePageAction(pages, i)).padding(4.dp))
                }
            }
            Spacer(Modifier.height(6.dp))
            Box(Modifier.fillMaxWidth().heightIn(min = 64.dp)
                    .clip(RoundedCornerShape(10.dp)).background(bg).padding(12.dp),
                contentAlignment = Alignment.TopStart) {
                // BasicTextField has no built-in placeholder, so hint text is drawn underneath it
                // in the same Box; whitespace-only text also counts as blank and shows the hint.
                if (draft.text.isBlank()) {
                    Text("Текст страницы", color = muted, fontSize = 15.sp)
                }
                BasicTextField(
                    value = draft.text,
                    onValueChange = PageTextUpdater(draft),
                    textStyle = TextStyle(color = ink, fontSize = 15.sp),
                    cursorBrush = SolidColor(accent),
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            Spacer(Modifier.height(8.dp))
            // The preview appears only when an image URL is set; Fit with a 180 dp height cap
            // scales tall images down instead of cropping them.
            if (draft.imageUrl.isNotBlank()) {
                AsyncImage(
                    model = draft.imageUrl, contentDescription = null,
                    contentScale = ContentScale.Fit,
                    modifier = Modifier.fillMaxWidth().heightIn(max = 180.dp)
                        .clip(RoundedCornerShape(10.dp)),
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.padding(top = 6.dp)) {
                // The link is disabled while uploading. Its label checks the upload state first,
                // so a draft that is uploading and already has a URL shows the loading text rather
                // than the replace text.
                Text(
                    when {
                        draft.uploading -> "Загрузка…"
                        draft.imageUrl.isBlank() -> "＋ Картинка/GIF"
                        else -> "Заменить картинку"
                    },
                    color = accent, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                    // PickImageAction stores the page index before launching, because the result
                    // arrives later through the launcher, not here.
                    modifier = Modifier.clickable(enabled = !draft.uploading, onClick = PickImageAction(i, picker, imgTarget)).padding(4.dp),
                )
                // The clear link appears only when an image URL is set and is spaced 12 dp from
                // the pick link.
                if (draft.imageUrl.isNotBlank()) {
                    Spacer(Modifier.width(12.dp))
                    Text("Убрать", color = muted, fontSize = 13.sp,
                         modifier = Modifier.clickable(onClick = ClearImageAction(draft)).padding(4.dp))
                }
            }
        }
    }
}
