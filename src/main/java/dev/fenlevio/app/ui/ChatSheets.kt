/*
 * Compose bottom sheets and inline cards for a chat screen: a member's profile sheet, a
 * read-receipt sheet for one message, and preview cards for parsed deeplinks. Each screen starts
 * with empty remembered state. A LaunchedEffect keyed on an id then fills that state once from
 * app.chats. Any exception in the load is caught by runCatching, so the UI falls back to an empty
 * list, a null result or a "not found" style label. The letter avatar, card shell and action label
 * are shared helpers, and actions either call into AppState directly or go through caller
 * callbacks, usually after dismissing the sheet.
 */
package dev.fenlevio.app.ui

import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.ChatBubble
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import dev.fenlevio.app.AppState
import dev.fenlevio.app.data.Attachment
import dev.fenlevio.app.data.ChatSummary
import dev.fenlevio.app.data.Deeplink
import dev.fenlevio.app.data.Deeplinks
import dev.fenlevio.app.data.Member
import dev.fenlevio.app.data.Message
import java.time.OffsetDateTime

// Круглый аватар: первая буква имени, поверх — картинка, если задан URL.
@Composable
internal fun SheetAvatar(name: String, url: String, size: Int) {
    // The Box stacks its children, so the letter is drawn first and the image over it; the letter
    // stays visible until the image paints on top.
    Box(Modifier.size(size.dp).clip(CircleShape).background(card),
        contentAlignment = Alignment.Center) {
        // An empty name gives "" from take(1), and so does a leading space once blank-checked, so
        // both show "?"; the font scales with the avatar, e.g. size 64 gives 24.32sp.
        Text(name.take(1).uppercase().ifBlank { "?" }, color = ink,
            fontSize = (size * 0.38f).sp, fontWeight = FontWeight.SemiBold)
        // The literal string "null" is treated the same as a blank URL, so no image request is
        // made for it.
        if (url.isNotBlank() && url != "null") {
            // The stored value is passed through Attachment.absoluteUrl before Coil loads it; the
            // image is clipped to the same circle as the Box.
            AsyncImage(model = Attachment.absoluteUrl(url), contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxWidth().clip(CircleShape))
        }
    }
}

@Composable
private fun SheetActionButton(text: String, icon: ImageVector,
                              modifier: Modifier, onClick: () -> Unit) {
    // The caller's modifier comes first so a Row-scope weight applies to the whole button before
    // clipping, background and the click area are added.
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(14.dp))
            .background(card)
            .clickable(onClick = onClick)
            .padding(vertical = 12.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = null, tint = accent,
            modifier = Modifier.size(20.dp))
        Text(text, color = ink, fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(start = 8.dp))
    }
}

// Шторка профиля: шапка (аватар + имя + логин), кнопки «Чат» / «Звонок»,
// ссылка на профиль, дата создания аккаунта, общие групповые чаты.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun UserProfileSheet(app: AppState, member: Member,
                     onOpenDirect: (String) -> Unit, onDismiss: () -> Unit) {
    // skipPartiallyExpanded makes the sheet open straight to full height.
    val sheet = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val shared = remember { mutableStateOf<List<ChatSummary>>(emptyList()) }
    // Keyed on member.id, so showing a different member reruns the load; until it finishes the
    // shared-groups block stays hidden.
    LaunchedEffect(member.id) {
        // Keeps chats that are not "p2p" and list both this member and the current user; any
        // failure in getChats yields an empty list, which hides the section.
        shared.value = runCatching {
            app.chats.getChats().filter { c ->
                c.type != "p2p" && c.memberIds.contains(member.id)
                    && c.memberIds.contains(app.myUserId)
            }
        }.getOrDefault(emptyList())
    }
    // Falls back to the login when the display name is blank; this name feeds the avatar letter,
    // the title and callUser.
    val name = member.displayName.ifBlank { member.login }
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheet,
        containerColor = bg) {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 0.dp)
                .padding(bottom = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Шапка профиля: аватар + текст
            Row(verticalAlignment = Alignment.CenterVertically) {
                // 64dp avatar, so the fallback letter is about 24sp.
                SheetAvatar(name, member.avatarUrl, 64)
                Column(
                    Modifier.padding(start = 14.dp).weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        text = name,
                        color = ink, fontSize = 19.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 2, overflow = TextOverflow.Ellipsis,
                    )
                    // The "@login" line is omitted when the login is blank.
                    if (member.login.isNotBlank()) {
                        Text("@${member.login}", color = muted,
                            fontSize = 14.sp,
                            modifier = Modifier.padding(top = 2.dp))
                    }
                }
            }
            Spacer(Modifier.height(16.dp))
            // Кнопки действий: чат и звонок
            Row(Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top) {
                // Both buttons take weight 1f, splitting the row evenly around the 10dp gap; each
                // dismisses the sheet before acting.
                SheetActionButton("Чат", Icons.Filled.ChatBubble,
                    Modifier.weight(1f)) {
                    // The chat button goes through app.openDirectChat, while onOpenDirect is used
                    // only by the shared-group rows below.
                    onDismiss(); app.openDirectChat(member.id)
                }
                SheetActionButton("Звонок", Icons.Filled.Call,
                    Modifier.weight(1f)) {
                    onDismiss(); app.callUser(member.id, name)
                }
            }
            // Deep Link на профиль — копируем в буфер
            if (member.login.isNotBlank()) {
                // The clipboard and context are read here in composition because the clickable
                // lambda cannot read composition locals.
                val cb = LocalClipboardManager.current
                val ctx = LocalContext.current
                Spacer(Modifier.height(10.dp))
                Text(
                    "🔗 Скопировать ссылку на профиль",
                    color = accent, fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier
                        .clickable {
                            // Copies the text built by Deeplinks.user from the login, then
                            // confirms with a short toast.
                            cb.setText(AnnotatedString(
                                Deeplinks.user(member.login)))
                            Toast.makeText(ctx,
                                "Ссылка скопирована",
                                Toast.LENGTH_SHORT).show()
                        }
                        .padding(vertical = 6.dp),
                )
            }
            // The creation date row appears only when createdAt is non-blank.
            if (member.createdAt.isNotBlank()) {
                Spacer(Modifier.height(16.dp))
                // prettyDate turns an ISO offset timestamp into day, genitive month and year, or
                // falls back to its first ten characters.
                Text("Аккаунт создан ${prettyDate(member.createdAt)}",
                    color = muted, fontSize = 13.sp)
            }
            if (shared.value.isNotEmpty()) {
                Spacer(Modifier.height(16.dp))
                Text("Общие группы (${shared.value.size})", color = muted, fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(6.dp))
                // The list is capped at 260dp so a long group list scrolls inside the sheet
                // instead of stretching it.
                LazyColumn(Modifier.fillMaxWidth().heightIn(max = 260.dp)) {
                    // Rows are keyed by chat id; tapping one dismisses the sheet and hands the
                    // chat id to onOpenDirect.
                    items(shared.value, key = { it.id }) { c ->
                        // click → открыть общий чат и закрыть карточку
                        ChatSummaryItem(c, onClick = {
                            onDismiss(); onOpenDirect(c.id)
                        })
                    }
                }
            }
        }
    }
}

/**
 * Splits every member except the current user into read and delivered, comparing each member's
 * read mark from getReadStates against message.sequence.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReadReceiptsSheet(app: AppState, chatId: String,
                      message: Message, members: List<Member>,
                      onDismiss: () -> Unit) {
    val sheet = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Read marks map member id to the highest sequence they have read; empty until the load
    // finishes or if it fails.
    val states = remember { mutableStateOf<Map<String, Int>>(emptyMap()) }
    // Set after the load, successful or not, so the empty-state text is never shown while data is
    // still loading.
    val loaded = remember { mutableStateOf(false) }
    // Keyed on message.id although the request only uses chatId; a new message reloads the whole
    // chat's read states.
    LaunchedEffect(message.id) {
        states.value = runCatching { app.chats.getReadStates(chatId) }
            .getOrDefault(emptyMap())
        loaded.value = true
    }
    // Example with message.sequence 42: a mark of 45 counts as read, 40 counts as delivered, and a
    // missing member counts as 0, so also delivered; before loading everyone lands in delivered.
    val others = members.filter { it.id != app.myUserId }
    // «Прочитали» — отметка прочтения участника не меньше номера сообщения;
    // остальным сообщение только доставлено.
    val read = others.filter { (states.value[it.id] ?: 0) >= message.sequence }
    // Delivered is the complement of read, so every other member appears in exactly one section.
    val delivered = others.filter { it !in read }
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheet,
        containerColor = bg) {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 0.dp)
                .padding(bottom = 24.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text("Статус сообщения", color = ink, fontSize = 17.sp,
                fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(12.dp))
            LazyColumn(Modifier.fillMaxWidth().heightIn(max = 420.dp)) {
                if (read.isNotEmpty()) {
                    item { ReceiptHeader("Прочитали", read.size) }
                    // Keys carry r_/d_ prefixes so member ids stay distinct from each other within
                    // the shared LazyColumn.
                    items(read, key = { "r_${it.id}" }) { m -> ReceiptRow(m) }
                }
                if (delivered.isNotEmpty()) {
                    item { ReceiptHeader("Доставлено", delivered.size) }
                    items(delivered, key = { "d_${it.id}" }) { m -> ReceiptRow(m) }
                }
                // Since read and delivered together cover all others, this text only shows once
                // loaded and when members holds no one besides the current user.
                if (loaded.value && read.isEmpty() && delivered.isEmpty()) {
                    item {
                        Text("Пока никто не прочитал", color = muted, fontSize = 13.sp,
                            modifier = Modifier.padding(horizontal = 20.dp, vertical = 16.dp))
                    }
                }
            }
        }
    }
}

@Composable
internal fun ReceiptHeader(title: String, count: Int) {
    // Renders as the title, a middle dot, then the count.
    Text("$title · $count", color = muted, fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(top = 10.dp, bottom = 4.dp))
}

@Composable
internal fun ReceiptRow(member: Member) {
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically) {
        val name = member.displayName.ifBlank { member.login }
        // 38dp avatar, giving a fallback letter of about 14.4sp.
        SheetAvatar(name, member.avatarUrl, 38)
        Text(name, color = ink, fontSize = 15.sp, maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(start = 12.dp))
    }
}

/**
 * Parses with OffsetDateTime, so the string must carry an offset; monthValue 1..12 indexes the
 * 0..11 genitive month list, and the day has no leading zero.
 */
private fun prettyDate(iso: String): String {
    return runCatching {
        val d = OffsetDateTime.parse(iso)
        val months = listOf("января", "февраля", "марта", "апреля", "мая", "июня",
            "июля", "августа", "сентября", "октября", "ноября", "декабря")
        "${d.dayOfMonth} ${months[d.monthValue - 1]} ${d.year}"
    }.getOrElse { iso.take(10) }
}

// Карточка deeplink: превью профиля / группы / папки или файла со своей кнопкой.
@Composable
fun DeeplinkCard(app: AppState, link: Deeplink,
                 onOpenChat: (String) -> Unit) {
    // Read at the top because the file card's click lambda needs a context but cannot read
    // composition locals itself.
    val ctx = LocalContext.current
    // Link types other than those listed render nothing at all.
    when (link.type) {
        "user" -> {
            // State is remembered per link.arg, so a card reused for another argument resets to
            // loading with no result.
            val found = remember(link.arg) { mutableStateOf<Member?>(null) }
            val loading = remember(link.arg) { mutableStateOf(true) }
            LaunchedEffect(link.arg) {
                found.value = runCatching {
                    // Only an exact, case-insensitive login match is accepted; partial search hits
                    // are ignored, and a failed search ends as null, the same as "not found".
                    app.chats.searchUsers(link.arg).firstOrNull {
                        it.login.equals(link.arg, ignoreCase = true)
                    }
                }.getOrNull()
                loading.value = false
            }
            LinkCardShell {
                val m = found.value
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Until a member is found, the avatar letter and title come from the raw
                    // argument.
                    SheetAvatar(m?.displayName?.takeIf(String::isNotBlank) ?: link.arg,
                        m?.avatarUrl ?: "", 44)
                    Column(Modifier.padding(start = 12.dp).weight(1f),
                        horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
                        Text(m?.displayName?.takeIf(String::isNotBlank) ?: "@${link.arg}",
                            color = ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
                            maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Text("@${link.arg}", color = muted, fontSize = 13.sp)
                    }
                }
                // A found member wins over the loading flag; once loading ends with no match the
                // label becomes "Пользователь не найден".
                val label = when {
                    m != null -> "Написать"
                    loading.value -> "Загрузка…"
                    else -> "Пользователь не найден"
                }
                // The action is disabled while m is null, so the click does nothing until a member
                // is found.
                LinkAction(label, enabled = m != null,
                    onClick = { if (m != null) app.openDirectChat(m.id) })
            }
        }
        "chat", "group" -> {
            val found = remember(link.arg) { mutableStateOf<ChatSummary?>(null) }
            val loading = remember(link.arg) { mutableStateOf(true) }
            LaunchedEffect(link.arg) {
                found.value = runCatching {
                    // Only chats already returned by getChats can match, so a chat the user does
                    // not belong to ends as null and shows "Нет доступа".
                    app.chats.getChats().firstOrNull { it.id == link.arg }
                }.getOrNull()
                loading.value = false
            }
            LinkCardShell {
                val c = found.value
                Row(verticalAlignment = Alignment.CenterVertically) {
                    SheetAvatar(c?.displayTitle ?: "Группа", c?.avatarUrl ?: "", 44)
                    // A blank title shows "Группа"; with no chat the title is "Загрузка…" while
                    // loading and "Группа" after.
                    Text(c?.displayTitle?.ifBlank { "Группа" }
                        ?: if (loading.value) "Загрузка…" else "Группа",
                        color = ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.padding(start = 12.dp))
                }
                val label = when {
                    c != null -> "Открыть"
                    !loading.value -> "Нет доступа"
                    else -> "Загрузка…"
                }
                // Passes link.arg, which equals the found chat's id, since only an exact id match
                // enables the action.
                LinkAction(label, enabled = c != null,
                    onClick = { onOpenChat(link.arg) })
            }
        }
        "folder", "file" -> {
            // The name is the last path segment with the query and trailing slashes removed, e.g.
            // "a/b/?x=1" gives "b"; an empty result falls back to "Папка" or "Файл".
            val url = Deeplinks.dec(link.arg)
            val name = url.substringBefore('?').trimEnd('/').substringAfterLast('/')
                .ifBlank { if (link.type == "folder") "Папка" else "Файл" }
            LinkCardShell {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(if (link.type == "folder") "📁" else "📄", fontSize = 26.sp)
                    Text(name, color = ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                        maxLines = 2, overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.padding(start = 12.dp))
                }
                // Enabled only for values starting with "http", which also covers https; if no
                // activity can handle the view intent, the exception is swallowed.
                LinkAction("Открыть", enabled = url.startsWith("http"),
                    onClick = {
                        runCatching {
                            ctx.startActivity(Intent(
                                Intent.ACTION_VIEW, Uri.parse(url)))
                        }
                    })
            }
        }
    }
}

@Composable
private fun LinkCardShell(content: @Composable ColumnScope.() -> Unit) {
    // Cards have a fixed 240dp width regardless of the text inside.
    Column(Modifier.width(240.dp).clip(RoundedCornerShape(14.dp)).background(bg).padding(12.dp),
        horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top,
        content = content) }

@Composable
private fun LinkAction(label: String, enabled: Boolean, onClick: () -> Unit) {
    // Disabled labels turn muted and clickable(enabled) ignores taps; the top padding sits outside
    // the clip, so the ripple covers only the label and its vertical padding.
    Text(label, color = if (enabled) accent else muted, fontSize = 14.sp,
        fontWeight = FontWeight.Bold, textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth().padding(top = 10.dp).clip(RoundedCornerShape(10.dp))
            .clickable(enabled = enabled) { onClick() }.padding(vertical = 8.dp))
}
