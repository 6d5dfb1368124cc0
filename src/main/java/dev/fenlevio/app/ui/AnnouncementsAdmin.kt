/*
 * Admin screens for short full-screen announcements: a list with viewing stats for each one, and a
 * form that builds multi-page announcements and publishes them. AnnouncementsScreen loads the list
 * through AnnouncementApi and replaces its whole body with CreateAnnouncement while the creating
 * flag is set. A successful publish clears that flag and reloads the list. The list items receive
 * the shared stats state; while it holds an announcement, the AnnouncementStats dialog is shown,
 * and closing the dialog sets it back to null.
 */
package dev.fenlevio.app.ui

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import dev.fenlevio.app.AppState
import dev.fenlevio.app.data.AdminAnnouncement
import dev.fenlevio.app.data.AdminApi
import dev.fenlevio.app.data.AnnouncementApi
import dev.fenlevio.app.data.AnnouncementPage
import dev.fenlevio.app.data.AnnouncementStatsData
import dev.fenlevio.app.data.AnnouncementUserStat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun AnnouncementsScreen(app: AppState, onOpenApp: (String) -> Unit) = SuperAppHost(app, "announcements", onOpenApp) { openSwitcher, _ ->
    val scope = rememberCoroutineScope()
    // Remembered once, so the same AnnouncementApi instance serves every reload.
    val api = remember { AnnouncementApi(app.api) }
    // null means the list is still loading and shows the spinner; an empty list shows the "no
    // announcements" hint.
    var items by remember { mutableStateOf<List<AdminAnnouncement>?>(null) }
    var err by remember { mutableStateOf("") }
    var creating by remember { mutableStateOf(false) }
    // Kept as a MutableState object, not a delegated var, so the item content can set it directly.
    val stats = remember { mutableStateOf<AdminAnnouncement?>(null) }

    // Each call starts its own coroutine, so overlapping reloads can finish in any order. A
    // success does not clear an earlier err.
    fun reload() {
        scope.launch {
            // A failed first load ends the spinner with an empty list under the error.
            runCatching { items = api.adminList() }.onFailure { err = it.message ?: "Ошибка"; if (items == null) items = emptyList() }
        }
    }
    // Keyed on Unit, so this runs once each time the screen enters composition.
    LaunchedEffect(Unit) { reload() }

    // Disabled while the form is open, so back reaches CreateAnnouncement's own handler, which
    // closes the form instead of opening the switcher.
    BackHandler(enabled = !creating) { openSwitcher() }

    if (creating) {
        // onDone reloads so the new announcement appears; onBack only closes the form and keeps
        // the current list.
        CreateAnnouncement(app, onDone = { creating = false; reload() }, onBack = { creating = false })
        // Returning here also skips the stats dialog below, so it is hidden while the form is
        // open.
        return@SuperAppHost
    }

    Column(Modifier.fillMaxSize().background(bg).statusBarsPadding()) {
        Row(Modifier.fillMaxWidth().padding(start = 20.dp, end = 16.dp, top = 16.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(modifier = Modifier.weight(1f).height(40.dp), contentAlignment = Alignment.CenterStart) { Text("Анонсы", color = ink, fontSize = 32.sp, fontWeight = FontWeight.Black, maxLines = 1) }
            CircleButton("☰", 44.dp, 18.sp, openSwitcher, openSwitcher)
        }
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Новый анонс — короткий полноэкранный попап для сотрудников", color = muted, fontSize = 13.sp, modifier = Modifier.weight(1f))
            Spacer(Modifier.width(10.dp))
            PlusButton({ creating = true }, { creating = true })
        }
        if (err.isNotBlank()) Text(err, color = accent, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 20.dp, vertical = 6.dp))

        // Copied to a local val so the null and empty checks smart-cast a stable value.
        val list = items
        if (list == null) Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = accent) }
        else if (list.isEmpty()) Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text("Пока нет анонсов. Нажмите «+», чтобы создать.", color = muted, fontSize = 14.sp) }
        else LazyColumn(Modifier.fillMaxSize()) {
            // Announcement ids are the lazy keys, so each id must be unique within the list.
            items(list.size, key = { list[it].id }) { i -> AnnouncementsScreenItemsContent(list, stats)(this, i) }
            item { Spacer(Modifier.height(20.dp)) }
        }
    }

    // Drawn after the Column, so the dialog sits over the list whenever stats holds an
    // announcement.
    stats.value?.let { a -> AnnouncementStats(app, a) { stats.value = null } }
}

/**
 * Card for one announcement. A tap anywhere on the padded, clipped area calls onStats.
 */
@Composable
internal fun AnnouncementCard(a: AdminAnnouncement, onStats: () -> Unit) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp).clip(RoundedCornerShape(14.dp)).background(card).clickable { onStats() }.padding(14.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(a.title.ifBlank { "Без названия" }, color = ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
            // Order matters: an inactive announcement reads "выключен" even when published.
            // Example: active=true, published=false gives "черновик". Only active and published
            // gets the accent colour.
            val status = when { !a.active -> "выключен"; a.published -> "активен"; else -> "черновик" }
            Text(status, color = if (a.active && a.published) accent else muted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        }
        Text("${a.pages.size} стр. · 👁 открыли ${a.opened} · ✓ досмотрели ${a.completed}", color = muted, fontSize = 13.sp, modifier = Modifier.padding(top = 6.dp))
    }
}

/**
 * Dialog with counts and a per-user breakdown for one announcement. The breakdown is fetched each
 * time the dialog opens for a new id.
 */
@Composable
private fun AnnouncementStats(app: AppState, a: AdminAnnouncement, onClose: () -> Unit) {
    val api = remember { AnnouncementApi(app.api) }
    // Keyed on a.id, so opening a different announcement resets all three values instead of
    // briefly showing the old stats.
    var st by remember(a.id) { mutableStateOf<AnnouncementStatsData?>(null) }
    var loaded by remember(a.id) { mutableStateOf(false) }
    var failed by remember(a.id) { mutableStateOf<String?>(null) }
    // On failure st stays null and loaded becomes true, so the dialog shows the error in place of
    // the viewers and the audience tile keeps "…".
    LaunchedEffect(a.id) { st = runCatching { api.adminStats(a.id) }.onFailure { failed = it.message ?: "Ошибка" }.getOrNull(); loaded = true }
    Dialog(onDismissRequest = onClose) {
        Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(bg).padding(20.dp)) {
            Text(a.title.ifBlank { "Без названия" }, color = ink, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(12.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // Opened and completed come from the list entry passed in, not from the stats
                // call, so they show at once.
                StatTile("Открыли", "${a.opened}", Modifier.weight(1f))
                StatTile("Досмотрели", "${a.completed}", Modifier.weight(1f))
                StatTile("Аудитория", st?.let { "${it.audienceSize}" } ?: "…", Modifier.weight(1f))
            }
            Spacer(Modifier.height(14.dp))
            Text("Кто как посмотрел", color = muted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            val users = st?.users
            // Checks run in order: loading, then error, then an empty or missing user list, then
            // the rows.
            if (!loaded) Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = accent, modifier = Modifier.size(24.dp)) }
            else if (failed != null) Text("Не удалось загрузить: $failed", color = badgeRed, fontSize = 13.sp, modifier = Modifier.padding(vertical = 8.dp))
            else if (users.isNullOrEmpty()) Text("Пока никто не открывал этот анонс.", color = muted, fontSize = 13.sp, modifier = Modifier.padding(vertical = 8.dp))
            else LazyColumn(Modifier.fillMaxWidth().heightIn(max = 320.dp)) { items(users.size, key = { users[it].login }) { i -> AnnouncementStatsItemsContent(users)(this, i) } }
            Spacer(Modifier.height(14.dp))
            Text("Закрыть", color = accent, fontSize = 15.sp, fontWeight = FontWeight.Bold, modifier = Modifier.align(Alignment.End).clickable { onClose() }.padding(8.dp))
        }
    }
}

/**
 * One viewer row: a name (login when the display name is blank), optional details, and a status
 * badge.
 */
@Composable
internal fun UserStatRow(u: AnnouncementUserStat) {
    // Any status other than "completed" or "closed", including an empty one, shows as "Не
    // дочитал".
    val (label, color) = when (u.status) {
        "completed" -> "Прочитал" to accent
        "closed" -> "Пропустил" to badgeRed
        else -> "Не дочитал" to muted
    }
    Row(Modifier.fillMaxWidth().padding(vertical = 7.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(u.displayName.ifBlank { u.login }, color = ink, fontSize = 15.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Each detail is added only when it is large enough to show. Seconds use integer
            // division: dwellMs 2999 gives "2 c", and 999 is left out. When both details are
            // dropped, the second line is not drawn.
            val parts = buildList {
                if (u.pagesSeen > 0) add("${u.pagesSeen} стр.")
                if (u.dwellMs >= 1000) add("${u.dwellMs / 1000} c")
            }.joinToString(" · ")
            if (parts.isNotBlank()) Text(parts, color = muted, fontSize = 12.sp, modifier = Modifier.padding(top = 1.dp))
        }
        Text(label, color = color, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
            modifier = Modifier.clip(RoundedCornerShape(8.dp)).background(card).padding(horizontal = 10.dp, vertical = 4.dp))
    }
}

/**
 * Fills the width set by the caller's modifier; the three tiles above split the row evenly through
 * weight(1f).
 */
@Composable
private fun StatTile(label: String, value: String, modifier: Modifier) {
    Column(modifier.clip(RoundedCornerShape(12.dp)).background(card).padding(14.dp)) {
        Text(value, color = ink, fontSize = 24.sp, fontWeight = FontWeight.Black)
        Text(label, color = muted, fontSize = 12.sp, modifier = Modifier.padding(top = 2.dp))
    }
}

/**
 * Form for a new announcement: a title, a list of page drafts with optional images, and either all
 * staff or a searched set of users. publish() validates the form and sends it.
 */
@Composable
private fun CreateAnnouncement(app: AppState, onDone: () -> Unit, onBack: () -> Unit) {
    // Registered while the form is composed; AnnouncementsScreen disables its own handler at the
    // same time.
    BackHandler { onBack() }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val api = remember { AnnouncementApi(app.api) }
    val adminApi = remember { AdminApi(app.api) }
    val title = remember { mutableStateOf("") }
    // Starts with one empty draft, so the form always offers a first page.
    val pages = remember { mutableStateListOf(PageDraft()) }
    val toAllState = remember { mutableStateOf(true) }
    val toAll by toAllState
    // Not cleared when «Всем» is turned back on. The selection is kept but ignored at publish
    // while toAll is true.
    val audience = remember { mutableStateListOf<String>() }
    val q = remember { mutableStateOf("") }
    var found by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val errState = remember { mutableStateOf("") }
    var err by errState
    var sending by remember { mutableStateOf(false) }
    // -1 means no page is waiting for an image.
    val pickFor = remember { mutableStateOf(-1) }

    // Restarted on every change to the query or the toggle, which cancels a pending delay. So only
    // a query left unchanged for 300 ms reaches adminApi.users. A failed search shows no results
    // instead of an error.
    LaunchedEffect(q.value, toAll) {
        if (toAll) { found = emptyList(); return@LaunchedEffect }
        delay(300)
        found = runCatching { adminApi.users(q.value.trim()) }.getOrDefault(emptyList())
    }

    // Целевую страницу берём из pickFor в момент результата.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        val i = pickFor.value
        // The index is checked again here because pages can be removed or reordered while the
        // picker is open. A cancelled pick returns a null uri and changes nothing.
        if (uri != null && i in pages.indices) {
            val p = pages[i]; p.uploading = true
            scope.launch { handlePickedImage(context, app, uri, p, errState) }
        }
    }

    // Checks run in a fixed order and stop at the first problem, setting err. Nothing is sent
    // until all checks pass.
    fun publish() {
        val t = title.value.trim()
        if (t.isBlank()) { err = "Введите заголовок"; return }
        // A page counts when it has text or an image. Example: three drafts with an empty middle
        // one send two pages, and the dropped page gives no warning.
        val valid = pages.filter { !(it.text.isBlank() && it.imageUrl.isBlank()) }
        if (valid.isEmpty()) { err = "Добавьте хотя бы одну страницу"; return }
        // This check only applies when «Всем» is off.
        if (!toAll && audience.isEmpty()) { err = "Выберите получателей или включите «Всем»"; return }
        // sending disables the publish button below, so a second tap cannot start a duplicate
        // request.
        sending = true; err = ""
        scope.launch {
            runCatching {
                // Every page is sent with the type "image", including text-only pages. Text is
                // trimmed, but the image URL is not.
                val pgs = valid.map { AnnouncementPage(it.text.trim(), it.imageUrl, "image") }
                // With toAll set, an empty audience list is sent instead of the kept selection.
                api.adminCreate(t, pgs, if (toAll) emptyList() else audience.toList(), true)
            }.onSuccess {
                sending = false; onDone()
            }.onFailure { x -> sending = false; err = x.message ?: "Ошибка публикации" }
        }
    }

    Column(Modifier.fillMaxSize().background(bg).statusBarsPadding()) {
        Row(Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, top = 12.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("✕", color = ink, fontSize = 22.sp, modifier = Modifier.clip(CircleShape).clickable { onBack() }.padding(6.dp))
            Text("Новый анонс", color = ink, fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f).padding(start = 10.dp))
            // The label turns into "…" and taps are ignored while the request runs.
            Text(if (sending) "…" else "Опубликовать", color = accent, fontSize = 15.sp, fontWeight = FontWeight.Bold, modifier = Modifier.clickable(enabled = !sending) { publish() }.padding(8.dp))
        }
        if (err.isNotBlank()) Text(err, color = accent, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp))
        LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
            item { CreateAnnouncementTitleItem(title)(this) }
            items(pages.size) { i -> CreateAnnouncementItem(pages, pages, picker, pickFor)(this, i) }
            item { CreateAnnouncementAddPageItem(pages)(this) }
            item { CreateAnnouncementToAllRow(toAllState)(this) }
            // The search field and results exist only while «Всем» is off, which matches the
            // search effect clearing found when toAll is on.
            if (!toAll) {
                item { CreateAnnouncementAudienceFields(audience, q)(this) }
                // The optString("id") values are the keys, so the search must not return the same
                // id twice.
                items(found.size, key = { found[it].optString("id") }) { i -> AudienceItem(found, audience)(this, i) }
            }
            item { Spacer(Modifier.height(20.dp)) }
        }
    }
}

/**
 * Single-line text field on a card background, with the label used as a placeholder.
 */
@Composable
internal fun FieldBox(label: String, value: String, onChange: (String) -> Unit) {
    Box(Modifier.fillMaxWidth().heightIn(min = 48.dp).clip(RoundedCornerShape(12.dp)).background(card).padding(horizontal = 14.dp, vertical = 12.dp)) {
        // The label overlays the input whenever the value is blank, including when it holds only
        // spaces.
        if (value.isBlank()) Text(label, color = muted, fontSize = 15.sp)
        BasicTextField(value, onChange, modifier = Modifier.fillMaxWidth(), singleLine = true,
            textStyle = TextStyle(color = ink, fontSize = 15.sp),
            cursorBrush = SolidColor(accent))
    }
}

/**
 * Цель AnnouncementsAdminReload из другой версии этого экрана (списки в
 * SnapshotStateList), которую нынешний экран не строит: перечитывает список, сбрасывает статистику и
 * зовёт [ok].
 */
@Suppress("UNCHECKED_CAST")
fun announcementsAdminReload(
    items: SnapshotStateList<*>, stats: SnapshotStateList<*>, scope: CoroutineScope, state: MutableState<*>,
    showCreate: MutableState<*>, showStats: MutableState<*>, statTitle: MutableState<*>, api: AnnouncementApi, ok: () -> Unit,
) {
    // On failure nothing changes and ok is not called. The caller must pass an items list meant to
    // hold AdminAnnouncement, because the cast below is not checked at runtime.
    scope.launch {
        // The list is cleared and refilled in place, so observers keep the same SnapshotStateList
        // instance.
        runCatching { api.adminList() }.onSuccess {
            (items as SnapshotStateList<AdminAnnouncement>).apply { clear(); addAll(it) }
            stats.clear()
            ok()
        }
    }
}
