/*
 * Shows the contacts screen inside SuperAppHost, with two tabs: a debounced server search for
 * users, and a mail list that merges contacts saved on the device with ones fetched through
 * MailApi. Device contacts are stored in chatPrefs as one JSON array under "contacts_local". They
 * are read once when ContactsMain first composes, extended by the add dialog and written back
 * whole. openChatWith creates a direct chat and hands its id to app.pendingOpenChatId before
 * switching to the "chats" app.
 */
package dev.fenlevio.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.fenlevio.app.AppState
import dev.fenlevio.app.data.MailApi
import dev.fenlevio.app.data.MailContact
import dev.fenlevio.app.data.Member
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/** «Контакты»: поиск + список (нажатие → новый/открытый чат). */
@Composable
fun ContactsScreen(app: AppState, onOpenProfile: () -> Unit = {}, onOpenApp: (String) -> Unit) {
    SuperAppHost(app, "contacts", onOpenApp) { switcher, _ ->
        ContactsMain(app, switcher, onOpenProfile, onOpenApp)
    }
}

/**
 * A blank stored value is read as "[]". Malformed JSON or a non-object element makes the whole
 * read fall back to an empty list instead of throwing. Missing fields become empty strings through
 * optString.
 */
private fun loadLocalContacts(app: AppState): List<LocalContact> = runCatching {
    val arr = JSONArray(app.chatPrefs.getStr("contacts_local").ifBlank { "[]" })
    (0 until arr.length()).map { arr.getJSONObject(it) }
        .map { LocalContact(it.optString("name"), it.optString("email"), it.optString("phone")) }
}.getOrDefault(emptyList())

/**
 * Overwrites the stored array with the full list on every call, with no deduplication. The keys
 * must match the ones loadLocalContacts reads.
 */
private fun saveLocalContacts(app: AppState, list: List<LocalContact>) {
    val a = JSONArray()
    list.forEach { a.put(JSONObject().put("name", it.name).put("email", it.email).put("phone", it.phone)) }
    app.chatPrefs.setStr("contacts_local", a.toString())
}

/** Открывает DM с участником и переходит в этот чат. */
internal fun openChatWith(scope: CoroutineScope, app: AppState, onOpenApp: (String) -> Unit, member: Member): Job = scope.launch {
    // If createDirectChat throws, runCatching swallows it and nothing navigates. On success the
    // chat id is set before onOpenApp, so it is already in place when "chats" opens. The returned
    // Job lets the caller cancel the request.
    runCatching { app.chats.createDirectChat(member.id) }.onSuccess {
        app.pendingOpenChatId.value = it.id
        onOpenApp("chats")
    }
}

@Composable
private fun ContactsMain(app: AppState, onOpenSwitcher: () -> Unit, onOpenProfile: () -> Unit, onOpenApp: (String) -> Unit) {
    val scope = rememberCoroutineScope()
    var tab by remember { mutableStateOf(0) }            // 0 = aTelekom, 1 = Почта
    var query by remember { mutableStateOf("") }
    var users by remember { mutableStateOf<List<Member>>(emptyList()) }
    var mail by remember { mutableStateOf<List<MailContact>>(emptyList()) }
    // The remember initializer runs only on first composition, so prefs are read once. Later
    // additions go through this state and saveLocalContacts.
    var local by remember { mutableStateOf(loadLocalContacts(app)) }
    // Only the user-search tab sets and reads this flag.
    var loading by remember { mutableStateOf(false) }
    var showAddDialog by remember { mutableStateOf(false) }

    // Restarts on every keystroke or tab change and cancels the previous run, so the 280 ms delay
    // acts as a debounce: only a query left unchanged for 280 ms reaches searchUsers. A failed
    // search clears the list rather than keeping stale results; a run cancelled by a newer keystroke
    // leaves the list as it is.
    LaunchedEffect(query, tab) {
        // On the mail tab the effect exits at once, so no user search runs while tab 1 is shown.
        if (tab != 0) return@LaunchedEffect
        loading = true
        delay(280)
        // Example: "an" then "ann" typed within 280 ms cancels the first run during delay, so only
        // "ann" is searched. A blank query is still sent, as an empty string after trim.
        runCatching { users = app.chats.searchUsers(query.trim()) }.onFailure { if (it is CancellationException) throw it; users = emptyList() }
        loading = false
    }
    LaunchedEffect(tab) {
        // Mail contacts are fetched only when tab 1 is entered with an empty list. A failed fetch
        // is swallowed, and so is an empty result. Either way the list stays empty, and the next
        // switch to tab 1 tries again.
        if (tab != 1 || mail.isNotEmpty()) return@LaunchedEffect
        runCatching {
            // The token and the refresh action are passed as functions, so MailApi calls them
            // itself instead of receiving a fixed token string.
            val api = MailApi({ app.session.accessToken }, { app.api.refreshTokens() })
            mail = api.contacts()
        }
    }

    Column(Modifier.fillMaxSize().background(bg).statusBarsPadding()) {
        // Шапка: «Контакты» + «+» + кнопка гамбургера.
        Row(Modifier.fillMaxWidth().padding(start = 20.dp, end = 16.dp, top = 16.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Контакты", color = ink, fontSize = 32.sp, fontWeight = FontWeight.Black, modifier = Modifier.weight(1f))
            // Only opens the dialog. The dialog is drawn after this Column, so it appears over the
            // screen.
            Box(Modifier.size(44.dp).clip(CircleShape).background(card).clickable { showAddDialog = true }, contentAlignment = Alignment.Center) {
                Text("+", color = accent, fontSize = 26.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.width(10.dp))
            // A tap opens the profile. A long press opens the switcher supplied by SuperAppHost.
            CircleButton("☰", size = 44.dp, fontSize = 18.sp, onClick = onOpenProfile, onLongClick = onOpenSwitcher)
        }
        // Поиск.
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)) {
            Row(
                Modifier.weight(1f).height(44.dp).clip(RoundedCornerShape(22.dp)).background(card).padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
                    // The placeholder sits under the text field in the same Box and shows only
                    // while the query is blank.
                    if (query.isBlank()) Text("Поиск контактов", color = muted, fontSize = 16.sp)
                    BasicTextField(query, { query = it }, singleLine = true, textStyle = TextStyle(color = ink, fontSize = 16.sp), cursorBrush = SolidColor(accent), modifier = Modifier.fillMaxWidth())
                }
                // Shown for any non-empty query, even whitespace. Clearing changes query, which
                // restarts the search effect.
                if (query.isNotEmpty()) Box(Modifier.size(24.dp).clip(CircleShape).clickable { query = "" }, contentAlignment = Alignment.Center) { CloseX(muted, 14.dp) }
            }
        }
        // Чипсы-вкладки: aTelekom / Почта.
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            ContactTab("aTelekom", tab == 0) { tab = 0 }
            ContactTab("Почта", tab == 1) { tab = 1 }
        }
        if (tab == 0) {
            // The spinner replaces the list only when there are no results yet. During a new
            // search, the old results stay visible.
            if (loading && users.isEmpty()) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = accent) }
            } else if (users.isEmpty()) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    // A blank query shows a typing hint; any other query with no results shows "Не
                    // найдено".
                    Text(if (query.isBlank()) "Начните вводить имя" else "Не найдено", color = muted, fontSize = 14.sp)
                }
            } else {
                LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
                    items(users.size, MemberListKey({ it.id }, users), MemberListContentType(MemberListNoContentType, users)) {
                        MemberListItem(users, scope, app, onOpenApp)(this, it)
                    }
                }
            }
        } else {
            // Почтовые контакты (локальные + из почты), фильтр по query.
            val q = query.trim().lowercase()
            val all = (local.map { it.name to it.email } + mail.map { it.name to it.email })
                .distinctBy { it.second.lowercase() }
                .filter { it.second.isNotBlank() && (q.isBlank() || it.first.lowercase().contains(q) || it.second.lowercase().contains(q)) }
            if (all.isEmpty()) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text("Нет почтовых контактов", color = muted, fontSize = 14.sp)
                }
            } else {
                LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
                    // distinctBy has already made emails unique ignoring case, so keys built from
                    // email plus name do not collide.
                    items(all.size, EmailListKey({ it.second + "|" + it.first }, all), EmailListContentType(EmailListNoContentType, all)) {
                        EmailListItem(all)(this, it)
                    }
                }
            }
        }
    }
    // Диалог «+ Добавить контакт» — локальные контакты.
    if (showAddDialog) {
        // onAdd appends even if the contact is a duplicate, saves the whole list, then closes.
        // Because showAddDialog turns false, the dialog leaves composition and its field state is
        // discarded.
        AddContactDialog(
            onAdd = { name, email, phone ->
                local = local + LocalContact(name, email, phone)
                saveLocalContacts(app, local)
                showAddDialog = false
            },
            onDismiss = { showAddDialog = false },
        )
    }
}

@Composable
private fun ContactTab(label: String, selected: Boolean, onClick: () -> Unit) {
    // A selected chip gets the accent background with white text; an unselected one gets the card
    // background with ink text.
    Box(
        Modifier.clip(RoundedCornerShape(18.dp))
            .background(if (selected) accent else card)
            .clickable(onClick = onClick)
            .padding(horizontal = 18.dp, vertical = 8.dp),
    ) {
        Text(label, color = if (selected) Color.White else ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
internal fun ContactRowUser(member: Member, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A blank displayName falls back to login, and a blank avatarUrl is passed as null.
        FenlevioAvatar(name = member.displayName.ifBlank { member.login }, imageUrl = member.avatarUrl.ifBlank { null }, size = 48.dp, senderName = member.login)
        Column(Modifier.weight(1f).padding(start = 12.dp)) {
            Text(member.displayName.ifBlank { member.login }, color = ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // With login "ivan" and phone "123" this reads "@ivan · 123". With a blank phone it
            // reads just "@ivan".
            Text("@${member.login}${if (member.phone.isBlank()) "" else " · ${member.phone}"}", color = muted, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Text("Чат →", color = accent, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
internal fun ContactRowEmail(name: String, email: String) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier.size(48.dp).clip(CircleShape).background(accent.copy(alpha = 0.14f)),
            contentAlignment = Alignment.Center,
        ) {
            // Takes the first character of the name, or of the email when the name is blank, and
            // uppercases it. Example: name "", email "bob@x" gives "B". If both are blank, the
            // letter is empty.
            val letter = (name.ifBlank { email }).take(1).uppercase()
            Text(letter, color = accent, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }
        Column(Modifier.weight(1f).padding(start = 12.dp)) {
            Text(name.ifBlank { email }, color = ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The email line appears only when the name is the title. Otherwise the email is
            // already shown as the title.
            if (name.isNotBlank()) Text(email, color = muted, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

@Composable
private fun AddContactDialog(onAdd: (String, String, String) -> Unit, onDismiss: () -> Unit) {
    // Field state lives only while the dialog is composed, so each opening starts with empty
    // fields.
    var name by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    // A tap on the dimmed backdrop dismisses the dialog without adding anything.
    Box(Modifier.fillMaxSize().background(Color(0x99000000)).clickable(onClick = onDismiss), contentAlignment = Alignment.Center) {
        Column(
            // The card takes its own taps, so only the backdrop around it closes the dialog.
            Modifier.fillMaxWidth(0.9f).clip(RoundedCornerShape(18.dp)).background(bg).clickable(remember { MutableInteractionSource() }, indication = null) {}.padding(20.dp),
        ) {
            Text("Новый контакт", color = ink, fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(bottom = 12.dp))
            OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text("Имя") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(value = email, onValueChange = { email = it }, label = { Text("Email") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(value = phone, onValueChange = { phone = it }, label = { Text("Телефон") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            Row(Modifier.fillMaxWidth().padding(top = 14.dp), horizontalArrangement = Arrangement.End) {
                Text("Отмена", color = muted, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable(onClick = onDismiss).padding(horizontal = 12.dp, vertical = 8.dp))
                Spacer(Modifier.width(8.dp))
                // The button needs a non-blank name or email; a phone alone is not enough, and
                // whitespace-only input does nothing. All three values are trimmed before onAdd.
                Text("Добавить", color = accent, fontSize = 15.sp, fontWeight = FontWeight.Bold, modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable { if (name.isNotBlank() || email.isNotBlank()) onAdd(name.trim(), email.trim(), phone.trim()) }.padding(horizontal = 12.dp, vertical = 8.dp))
            }
        }
    }
}

/** Крестик «×» из двух линий. */
@Composable
internal fun CloseX(color: Color, size: Dp) {
    Canvas(Modifier.size(size)) {
        // The stroke width is 2 dp converted to pixels for the current density.
        val w = 2.dp.toPx()
        // this.size is the canvas size in pixels; the size parameter holds the Dp value. Each line
        // runs corner to corner, so the two lines cross in the middle.
        drawLine(color, Offset.Zero, Offset(this.size.width, this.size.height), w)
        drawLine(color, Offset(this.size.width, 0f), Offset(0f, this.size.height), w)
    }
}
