/*
 * Shows the settings screen for one chat, seeding its local state from the ChatSummary and the
 * stored chat preferences, then refreshing the member list from the server for groups. Server
 * actions run in coroutines on the screen's scope, and the local member list or title changes only
 * when the request succeeds. The dialogs for renaming, adding a member and confirming deletion sit
 * outside the main Box and appear only while their flags are set. daysLeft turns a stored end time
 * into the whole-day count that DurationPillRow marks and labels.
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.fenlevio.app.AppState
import dev.fenlevio.app.data.ChatSummary
import dev.fenlevio.app.data.Member
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Настройки группы или чата: аватар, название, участники, таймер, без звука и блокировка на дни, удаление. */
@Composable
fun GroupSettingsScreen(app: AppState, chat: ChatSummary, onBack: () -> Unit, onDeleted: () -> Unit) {
    // После запросов действия продолжаются на главном потоке, как в беседе.
    val scope = rememberCoroutineScope { Dispatchers.Main }
    val ctx = LocalContext.current
    // Only group chats get the avatar, title and member sections and the member refresh; other
    // chats see just the timer settings.
    val group = chat.type == "group"
    val groupAvatar = remember { mutableStateOf(chat.avatarUrl) }
    val viewAvatar = remember { mutableStateOf(false) }
    val title = remember { mutableStateOf(chat.displayTitle) }
    val editTitle = remember { mutableStateOf(false) }
    val members = remember { mutableStateListOf<Member>().apply { addAll(chat.members) } }
    val timers by app.chatPrefs.timers.collectAsState()
    // Read once when the screen enters composition, so a later change to the stored mute or block
    // time shows only if something writes these states.
    val muteDays = remember { mutableStateOf(daysLeft(app.chatPrefs.muteUntil(chat.id))) }
    val blockDays = remember { mutableStateOf(daysLeft(app.chatPrefs.blockUntil(chat.id))) }
    val confirmDelete = remember { mutableStateOf(false) }
    var adding by remember { mutableStateOf(false) }
    // A null uri, such as when the picker is cancelled, uploads nothing.
    val avatarPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch { uploadGroupAvatar(ctx, uri, app, chat, groupAvatar) }
    }
    LaunchedEffect(chat.id) {
        // The member list is replaced only on success, so a failed fetch leaves the members copied
        // from the ChatSummary on screen.
        if (group) runCatching { app.chats.listMembers(chat.id) }.onSuccess { members.clear(); members.addAll(it) }
    }
    BackHandler(onBack = onBack)

    Box(Modifier.fillMaxSize().background(bg)) {
        Column(Modifier.fillMaxSize().statusBarsPadding()) {
            Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(40.dp).clip(CircleShape).clickable(onClick = onBack), contentAlignment = Alignment.Center) {
                    Text("←", color = ink, fontSize = 22.sp)
                }
                Text("Настройки", color = ink, fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(start = 8.dp))
            }
            LazyColumn(Modifier.weight(1f)) {
                if (group) {
                    item { GroupAvatarItem(avatarPicker, groupAvatar, viewAvatar, title, editTitle)(this) }
                    item { GroupMembersHeader(members)(this) }
                    items(members.size, GroupSettingsItemKey({ (it as Member).id }, members), GroupSettingsItemContentType(GroupSettingsNoContentType, members)) { i ->
                        val m = members[i]
                        Row(Modifier.fillMaxWidth().padding(16.dp, 8.dp), verticalAlignment = Alignment.CenterVertically) {
                            Avatar(m); Spacer(Modifier.width(10.dp))
                            Text(m.displayName.ifBlank { m.login }, color = ink, fontSize = 16.sp, modifier = Modifier.weight(1f))
                            // Себя из группы не удаляют: для этого есть «Удалить диалог».
                            if (m.id != app.myUserId) Text("Удалить", color = badgeRed, fontSize = 14.sp, modifier = Modifier.clickable {
                                // The row leaves the local list only after the server accepts the
                                // removal; removeAll drops every entry with that id.
                                scope.launch { runCatching { app.chats.removeMember(chat.id, m.id) }.onSuccess { members.removeAll { it.id == m.id } } }
                            }.padding(8.dp))
                        }
                    }
                    item {
                        Text("+ Добавить участника", color = accent, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
                            modifier = Modifier.fillMaxWidth().clickable { adding = true }.padding(16.dp, 12.dp))
                    }
                }
                // A chat with no entry in the timers map is passed 0L.
                item { TimerSettingsItem(app, chat, timers[chat.id] ?: 0L, scope, muteDays, blockDays, confirmDelete) }
            }
        }
        // Drawn after the Column inside the same Box, so the viewer sits on top of the settings.
        if (viewAvatar.value) AvatarViewer(groupAvatar.value) { viewAvatar.value = false }
    }

    if (editTitle.value) {
        // This remember sits inside the if, so its state is dropped when the dialog closes and the
        // field starts again from the current title each time it opens.
        var value by remember { mutableStateOf(title.value) }
        // Saving is disabled for a blank name, and the local title changes only when setChatTitle
        // returns true.
        SfDialog("Название группы", "Сохранить", value.isNotBlank(), onConfirm = {
            editTitle.value = false
            scope.launch { if (setChatTitle(app, chat, value.trim())) title.value = value.trim() }
        }, onDismiss = { editTitle.value = false }) { EntryField("Название", value, { value = it }) }
    }
    if (adding) {
        var query by remember { mutableStateOf("") }
        var found by remember { mutableStateOf<List<Member>>(emptyList()) }
        // Each keystroke restarts this effect and cancels the previous search; a blank query
        // clears the results and a failed search shows none.
        LaunchedEffect(query) {
            found = if (query.isBlank()) emptyList() else runCatching { app.chats.searchUsers(query.trim()) }.getOrDefault(emptyList())
        }
        SfDialog("Добавить участника", null, onDismiss = { adding = false }) {
            EntryField("Поиск", query, { query = it })
            // Users who are already members are left out of the results.
            found.filter { u -> members.none { it.id == u.id } }.forEach { u ->
                Text(u.displayName.ifBlank { u.login }, color = ink, fontSize = 16.sp, modifier = Modifier.fillMaxWidth().clickable {
                    // The dialog closes right away, before addMember runs.
                    adding = false
                    scope.launch { addMember(app, chat, u, members) }
                }.padding(vertical = 10.dp))
            }
        }
    }
    if (confirmDelete.value) {
        // The confirmation closes first, and onDeleted is handed to deleteChat rather than called
        // here.
        SfDialog("Удалить диалог?", "Удалить", onConfirm = {
            confirmDelete.value = false
            scope.launch { deleteChat(app, chat, onDeleted) }
        }, onDismiss = { confirmDelete.value = false }) {}
    }
}

/** Сколько дней осталось до [until] (с округлением вверх): 0 — выкл или истекло, -1 — бессрочно. */
private fun daysLeft(until: Long): Int {
    val left = until - System.currentTimeMillis()
    // -1 is checked first and means no end. Otherwise the count is rounded up to whole days: 1.5
    // days left is (129,600,000 + 86,399,999) / 86,400,000 = 2, and exactly one day left gives 1.
    // Zero or negative time left gives 0.
    return if (until == -1L) -1 else if (left <= 0) 0 else ((left + 86_399_999L) / 86_400_000L).toInt()
}

/** Заголовок раздела настроек. */
@Composable
internal fun GroupSectionTitle(text: String) {
    Text(text, color = muted, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(start = 16.dp, top = 18.dp, bottom = 6.dp))
}

/** Выбор срока в днях (0 — выкл); рядом с подписью — сколько осталось. */
@Composable
internal fun DurationPillRow(label: String, days: Int, onPick: (Int) -> Unit) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(label, color = ink, fontSize = 16.sp, modifier = Modifier.weight(1f))
            // 0 shows no text beside the label, and a negative count shows it as having no end.
            if (days != 0) Text(if (days < 0) "бессрочно" else "ещё $days дн.", color = muted, fontSize = 13.sp)
        }
        Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            for (d in listOf(0, 1, 7, 30)) {
                // A pill is marked only when the count matches it exactly, so a count such as 5 or
                // -1 marks none of the four.
                val on = d == days
                Text(if (d == 0) "Выкл" else "$d д", color = if (on) bg else ink, fontSize = 14.sp,
                    modifier = Modifier.clip(RoundedCornerShape(16.dp)).background(if (on) accent else card).clickable { onPick(d) }.padding(horizontal = 14.dp, vertical = 6.dp))
            }
        }
    }
}
