/*
 * Drives a two-step flow for creating a group chat: on step 0 the user searches for contacts and
 * picks members, and on step 1 names the group, optionally uploads an avatar and submits. The
 * state for both steps lives in this one composable, so going back from step 1 keeps the
 * selection, name and avatar. The title, avatar, busy and error holders are handed as MutableState
 * objects to uploadGroupAvatar and submitGroupCreate, which run in the screen's coroutine scope.
 * Avatar draws a member's picture or initial, and BottomButton draws the full-width action button.
 */
package dev.fenlevio.app.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import dev.fenlevio.app.AppState
import dev.fenlevio.app.data.Attachment
import dev.fenlevio.app.data.ChatSummary
import dev.fenlevio.app.data.Member
import kotlinx.coroutines.launch

@Composable
fun GroupCreateScreen(app: AppState, onBack: () -> Unit, onCreated: (ChatSummary) -> Unit) {
    // step only switches between 0 and 1: the Next button sets 1, and the back arrow sets 0 again.
    var step by remember { mutableStateOf(0) } // 0 = пикер участников, 1 = карточка группы
    val selected = remember { mutableStateListOf<Member>() }
    var query by remember { mutableStateOf("") }
    var results by remember { mutableStateOf<List<Member>>(emptyList()) }
    // These four values are kept as MutableState holders, not only as delegates, so that the same
    // objects can be passed to the upload and submit coroutines while the delegated vars read and
    // write them here.
    val title = remember { mutableStateOf("") }; var name by title
    val avatar = remember { mutableStateOf("") }; val avatarUrl by avatar
    val busyState = remember { mutableStateOf(false) }; var busy by busyState
    val errorState = remember { mutableStateOf("") }; var error by errorState
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current

    // Keyed on query, so each edit cancels the running lookup and starts a new one. A blank query
    // suggests the other members of one-to-one chats ("p2p"), without the current user and
    // deduplicated by id. For example, two p2p chats that both contain member 7 give member 7
    // once. Any other query searches users by its trimmed text. A failed lookup leaves an empty
    // list.
    LaunchedEffect(query) {
        results = runCatching {
            if (query.isBlank()) app.chats.getChats().filter { it.type == "p2p" }
                .flatMap { it.members }.filter { it.id != app.myUserId }.distinctBy { it.id }
            else app.chats.searchUsers(query.trim())
        }.getOrDefault(emptyList())
    }

    // GetContent hands back null when the user cancels the picker, so an upload starts only for a
    // real uri.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch { uploadGroupAvatar(ctx, uri, app, avatar) }
    }

    Column(Modifier.fillMaxSize().background(Bg).statusBarsPadding()) {
        Row(Modifier.fillMaxWidth().background(Color(0xFF0E0E10)).padding(horizontal = 12.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically) {
            // On the details step the arrow goes back to the picker instead of leaving the screen.
            Box(Modifier.size(40.dp).clip(CircleShape).clickable { if (step == 1) step = 0 else onBack() },
                contentAlignment = Alignment.Center) { Text("←", color = Color.White, fontSize = 22.sp) }
            Column(Modifier.padding(start = 8.dp)) {
                Text(if (step == 0) "Новая группа" else "Название группы", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                // The selected count appears only on the picker step, and only once something is
                // selected.
                if (step == 0 && selected.isNotEmpty()) Text("${selected.size} выбрано", color = Color.White.copy(alpha = 0.6f), fontSize = 12.sp)
            }
        }

        if (step == 0) {
            Row(Modifier.fillMaxWidth().padding(16.dp, 8.dp)) {
                Box(Modifier.fillMaxWidth().height(44.dp).clip(RoundedCornerShape(22.dp))
                    .background(Card).padding(horizontal = 16.dp), contentAlignment = Alignment.CenterStart) {
                    // The hint is drawn under the text field in the same Box and shows only while
                    // the query is blank.
                    if (query.isBlank()) Text("Поиск контактов", color = Muted, fontSize = 16.sp)
                    BasicTextField(query, { query = it }, singleLine = true, cursorBrush = SolidColor(Accent),
                        textStyle = TextStyle(color = Ink, fontSize = 16.sp), modifier = Modifier.fillMaxWidth())
                }
            }
            LazyColumn(Modifier.weight(1f)) {
                items(results.size, GroupCreateItemKey({ (it as Member).id }, results), GroupCreateItemContentType(GroupCreateNoContentType, results)) { i ->
                    val m = results[i]
                    // Selection is matched by id, the same rule toggle uses, so a result returned
                    // by a new search still shows as checked.
                    val sel = selected.any { it.id == m.id }
                    Row(Modifier.fillMaxWidth().clickable(onClick = GroupCreateToggleMember(m, selected)).padding(16.dp, 10.dp), verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.size(24.dp).clip(CircleShape)
                            .background(if (sel) BadgeRed else Card).border(1.dp, if (sel) BadgeRed else Muted, CircleShape),
                            contentAlignment = Alignment.Center) { if (sel) Text("✓", color = Color.White, fontSize = 12.sp) }
                        Spacer(Modifier.width(12.dp)); Avatar(m); Spacer(Modifier.width(10.dp))
                        Text(m.displayName, color = Ink, fontSize = 16.sp)
                    }
                }
            }
            // Next appears only when at least one member is selected, so step 1 is never reached
            // with an empty list.
            if (selected.isNotEmpty()) BottomButton("Далее", onClick = { step = 1 })
        } else {
            Row(Modifier.fillMaxWidth().padding(20.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(64.dp).clip(CircleShape).background(Card).clickable { picker.launch("image/*") },
                    contentAlignment = Alignment.Center) {
                    // avatarUrl stays blank until an upload writes to the avatar holder.
                    // Attachment.absoluteUrl resolves it before loading.
                    if (avatarUrl.isNotBlank()) AsyncImage(Attachment.absoluteUrl(avatarUrl), null,
                        Modifier.fillMaxSize().clip(CircleShape), contentScale = ContentScale.Crop)
                    else Text("📷", fontSize = 24.sp)
                }
                Box(Modifier.weight(1f).padding(start = 14.dp).height(48.dp).clip(RoundedCornerShape(10.dp))
                    .background(Card).padding(horizontal = 14.dp), contentAlignment = Alignment.CenterStart) {
                    if (name.isBlank()) Text("Название группы", color = Muted, fontSize = 16.sp)
                    BasicTextField(name, { name = it }, singleLine = true, cursorBrush = SolidColor(Accent),
                        textStyle = TextStyle(color = Ink, fontSize = 16.sp), modifier = Modifier.fillMaxWidth())
                }
            }
            Text("Участники: ${selected.size}", color = Muted, fontSize = 13.sp, modifier = Modifier.padding(start = 20.dp, bottom = 6.dp))
            LazyColumn(Modifier.weight(1f)) {
                // The list keeps the order in which members were selected, since toggle appends
                // new entries at the end.
                items(selected.size, GroupCreateItemKey({ (it as Member).id }, selected), GroupCreateItemContentType(GroupCreateNoContentType, selected)) { i -> val m = selected[i]; Row(Modifier.fillMaxWidth().padding(16.dp, 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Avatar(m); Spacer(Modifier.width(10.dp)); Text(m.displayName, color = Ink, fontSize = 16.sp)
                } }
            }
            // The error text comes from errorState, which submitGroupCreate receives.
            if (error.isNotBlank()) Text(error, color = Accent, fontSize = 13.sp, modifier = Modifier.padding(20.dp, 6.dp))
            // The button is enabled only with a non-blank name and no request in flight.
            BottomButton(if (busy) "Создание…" else "Создать", enabled = name.isNotBlank() && !busy) {
                // busy is set and the old error cleared before the coroutine starts, so the next
                // recomposition disables the button against a second tap.
                busy = true; error = ""
                scope.launch { submitGroupCreate(app, title, avatar, selected, busyState, errorState, onCreated) }
            }
        }
    }
}

// Сравнение по id, а не по равенству: Member из свежего поиска снимает уже выбранную запись,
// даже если прочие поля отличаются.
internal fun SnapshotStateList<Member>.toggle(m: Member) {
    // removeAll drops every entry with that id, and add appends at the end. For example, selecting
    // A, B, C and then tapping B again leaves A, C.
    if (any { it.id == m.id }) removeAll { it.id == m.id } else add(m)
}

@Composable internal fun Avatar(m: Member) {
    // A blank value or the literal text "null" both count as no avatar.
    val url = m.avatarUrl.takeIf { it.isNotBlank() && it != "null" }
    Box(Modifier.size(44.dp).clip(CircleShape).background(Card), contentAlignment = Alignment.Center) {
        if (url != null) AsyncImage(Attachment.absoluteUrl(url), null, Modifier.fillMaxSize().clip(CircleShape), contentScale = ContentScale.Crop)
        else Text(m.displayName.take(1).uppercase().ifBlank { "?" }, color = Ink, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
    }
}

@Composable private fun BottomButton(text: String, enabled: Boolean = true, onClick: () -> Unit) {
    Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
        // When disabled, the button uses the Card colour and clickable(enabled = false) ignores
        // taps, so onClick cannot run.
        Box(Modifier.fillMaxWidth().height(50.dp).clip(RoundedCornerShape(25.dp))
            .background(if (enabled) BadgeRed else Card).clickable(enabled = enabled, onClick = onClick),
            contentAlignment = Alignment.Center) { Text(text, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold) }
    }
}
