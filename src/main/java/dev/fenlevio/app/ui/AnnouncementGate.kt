/*
 * Shows pending announcements one at a time in a modal dialog, letting the user page through each
 * one and reporting view events with how long each page stayed open. On first composition it
 * fetches the pending list once, only when an access token is present, and keeps only
 * announcements that have pages. The queue, the announcement index and the page index are shared
 * remembered state that every button handler changes. When a page is left, the page index and its
 * dwell time go to api.event on the composition's coroutine scope before the state advances.
 * Clearing the queue closes the dialog, because the composable returns early when there is no
 * current announcement.
 */
package dev.fenlevio.app.ui

import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import coil.ImageLoader
import coil.compose.AsyncImage
import coil.decode.GifDecoder
import coil.decode.ImageDecoderDecoder
import dev.fenlevio.app.AppState
import dev.fenlevio.app.data.Announcement
import dev.fenlevio.app.data.AnnouncementApi
import dev.fenlevio.app.data.Attachment
import kotlinx.coroutines.launch

/**
 * Если есть ожидающие объявления, показывает их модалкой поверх всего, страница за страницей.
 */
@Composable
fun AnnouncementGate(app: AppState) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val api = remember { AnnouncementApi(app.api) }

    // index points into queue and pageIndex into current.pages; queue only ever holds
    // announcements with at least one page.
    var queue by remember { mutableStateOf(listOf<Announcement>()) }
    var index by remember { mutableIntStateOf(0) }
    var pageIndex by remember { mutableIntStateOf(0) }
    // Когда (System.currentTimeMillis()) открыта текущая страница — пересбрасывается
    // на каждый переход на другую страницу; разницу отправляем на бэк как время просмотра.
    var shownAt by remember { mutableLongStateOf(0L) }

    // A failed fetch becomes an empty list, so an error simply shows nothing.
    LaunchedEffect(Unit) {
        if (app.session.accessToken.isBlank()) return@LaunchedEffect
        val pending = runCatching { api.pending() }.getOrDefault(emptyList())
        queue = pending.filter { it.pages.isNotEmpty() }
    }

    // Early return renders nothing when the queue is empty, which is also how the gate closes
    // after nextAnnouncement clears the queue.
    val current = queue.getOrNull(index) ?: return

    // Adds an animated-image decoder: ImageDecoder on API 28 and above, GifDecoder below.
    val imageLoader = remember {
        ImageLoader.Builder(context).components {
            if (Build.VERSION.SDK_INT >= 28) add(ImageDecoderDecoder.Factory())
            else add(GifDecoder.Factory())
        }.build()
    }

    // Milliseconds since the page opened, clamped at zero if the clock went backwards; for
    // example, shownAt 1000 and now 4500 gives 3500.
    fun dwell(): Long = (System.currentTimeMillis() - shownAt).coerceAtLeast(0)

    // With a queue of 2 at index 1, lastIndex is 1, so the queue is cleared instead of moving past
    // the end.
    fun nextAnnouncement() {
        if (index < queue.lastIndex) {
            index += 1
            pageIndex = 0
            shownAt = System.currentTimeMillis()
        } else {
            queue = emptyList()
        }
    }

    // Page and dwell are captured before nextAnnouncement resets pageIndex and shownAt, so the
    // event reports the page actually left.
    fun finish(event: String) {
        val d = dwell()
        val p = pageIndex
        scope.launch { api.event(current.id, event, p, d) }
        nextAnnouncement()
    }

    // Before the last page it reports a "page" event for the page being left and moves forward; on
    // the last page the announcement finishes as completed.
    fun onNext() {
        if (pageIndex < current.pages.lastIndex) {
            val d = dwell()
            val p = pageIndex
            scope.launch { api.event(current.id, "page", p, d) }
            pageIndex += 1
            shownAt = System.currentTimeMillis()
        } else {
            finish("completed")
        }
    }

    // При появлении объявления начинаем с первой страницы и отправляем «opened».
    LaunchedEffect(current.id) {
        // shownAt is set here as well as in nextAnnouncement, because the first announcement would
        // otherwise measure dwell from shownAt 0 and report a huge time.
        pageIndex = 0
        shownAt = System.currentTimeMillis()
        api.event(current.id, "opened")
    }

    // Renders nothing while pageIndex is outside the current pages.
    val page = current.pages.getOrNull(pageIndex) ?: return
    // A single-page announcement is on its last page from the start, so it shows only the close
    // button.
    val lastPage = pageIndex >= current.pages.lastIndex

    // A back press or an outside tap counts as completed on the last page and as closed otherwise.
    Dialog(onDismissRequest = { finish(if (lastPage) "completed" else "closed") }) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(Bg)
        ) {
            // The image appears only for a non-blank URL, which is resolved to an absolute one
            // first.
            if (page.imageUrl.isNotBlank()) {
                AsyncImage(
                    model = Attachment.absoluteUrl(page.imageUrl),
                    contentDescription = null,
                    imageLoader = imageLoader,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 320.dp)
                        .clip(RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp)),
                    contentScale = ContentScale.Fit
                )
            }
            Column(modifier = Modifier.padding(20.dp)) {
                Text(current.title, color = Ink, fontSize = 19.sp, fontWeight = FontWeight.Bold)
                if (page.text.isNotBlank()) {
                    Text(page.text, color = Muted, fontSize = 14.sp, modifier = Modifier.padding(top = 10.dp))
                }
                // Page dots appear only with more than one page, and the active dot is drawn
                // larger.
                if (current.pages.size > 1) {
                    Row(
                        horizontalArrangement = Arrangement.Center,
                        modifier = Modifier.fillMaxWidth().padding(top = 16.dp)
                    ) {
                        current.pages.indices.forEach { i ->
                            val active = i == pageIndex
                            Box(
                                modifier = Modifier
                                    .padding(horizontal = 3.dp)
                                    .size(if (active) 8.dp else 6.dp)
                                    .clip(CircleShape)
                                    .background(if (active) Accent else Muted.copy(alpha = 0.35f))
                            )
                        }
                    }
                }
                Row(
                    modifier = Modifier.fillMaxWidth().padding(top = 18.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    if (pageIndex > 0) {
                        Text(
                            "← Назад",
                            color = Muted,
                            fontSize = 15.sp,
                            modifier = Modifier
                                .clickable {
                                    // Going back sends no event, so the time spent on the page
                                    // being left is dropped and the timer restarts.
                                    pageIndex -= 1
                                    shownAt = System.currentTimeMillis()
                                }
                                .padding(8.dp)
                        )
                    } else {
                        // This placeholder keeps the right-hand buttons pushed right under
                        // SpaceBetween when there is no back button.
                        Spacer(modifier = Modifier.width(1.dp))
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Skip is hidden on the last page, where the main button already closes.
                        if (!lastPage) {
                            Text(
                                "Пропустить",
                                color = Muted,
                                fontSize = 15.sp,
                                modifier = Modifier.clickable { finish("closed") }.padding(8.dp)
                            )
                        }
                        Spacer(modifier = Modifier.width(8.dp))
                        // One button serves as both next and close, since onNext finishes the
                        // announcement on its last page.
                        Text(
                            if (lastPage) "Закрыть" else "Далее",
                            color = Accent,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier.clickable { onNext() }.padding(8.dp)
                        )
                    }
                }
            }
        }
    }
}
