/*
 * Shows chat requests and chats in one lazy list, filled through AppState's chat API into
 * screen-local states. These are refreshed on every ON_RESUME, and the app event flow is collected
 * alongside. Each composition filters chats for decoy mode, sorts them with comparators built from
 * pinned and bumped, and hands the same chats, requests and error states that reloadChatList fills
 * to the row content. rowTime and recency turn the ISO time of the last message into a row's time
 * text and a sort value. ChatRow and RequestRow draw single rows from plain values and callbacks.
 */
package dev.fenlevio.app.ui

import android.content.Context
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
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
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import dev.fenlevio.app.AppState
import dev.fenlevio.app.data.ChatRequest
import dev.fenlevio.app.data.ChatSummary
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Список чатов: запросы на переписку, затем чаты (закреплённые сверху, потом самые свежие).
 * Живые события поднимают чат наверх и помечают его непрочитанным; в режиме двойного дна видны
 * только чаты из chatPrefs.decoy.
 */
@Composable
fun ChatListScreen(app: AppState, onOpenChat: (ChatSummary) -> Unit, onNewChat: () -> Unit, onNewGroup: () -> Unit, onProfile: () -> Unit, onAppChange: (String) -> Unit, decoy: Boolean) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    val chats = remember { mutableStateOf<List<ChatSummary>>(emptyList()) }
    val requests = remember { mutableStateOf<List<ChatRequest>>(emptyList()) }
    val error = remember { mutableStateOf<String?>(null) }
    // localUnread and bumped exist only in this screen and are handed to the event collector;
    // bumped is also given to the sort comparator.
    val localUnread = remember { mutableStateOf<Set<String>>(emptySet()) }
    val bumped = remember { mutableStateOf<List<String>>(emptyList()) }
    val menuChatId = remember { mutableStateOf("") }
    val viewerUrl = remember { mutableStateOf("") }
    val nowMs = remember { mutableLongStateOf(System.currentTimeMillis()) }
    val pinned = app.chatPrefs.pinned.collectAsState()
    val mutedIds = app.chatPrefs.muted.collectAsState()
    val decoyIds = app.chatPrefs.decoy.collectAsState()
    val drafts = app.chatPrefs.drafts.collectAsState()
    val activeCalls = app.activeGroupCalls.collectAsState()
    val darkTheme = dark

    // Keyed by Unit, so this load runs once per entry into composition. Later reloads come from
    // ON_RESUME.
    LaunchedEffect(Unit) { ChatListScreenLoader(app, chats, requests, error, context).load() }
    // The lifecycle owner is a key: when it changes, the previous effect is disposed before the
    // next one is set up.
    DisposableEffect(owner, ChatListScreenEffect(owner, scope, app, chats, requests, error, context))
    // Collecting on the main dispatcher keeps the collector's writes to Compose state on the main
    // thread. Collection stops when the screen leaves composition.
    LaunchedEffect(Unit) { withContext(Dispatchers.Main) { app.events.collect(ChatListScreenFlowCollector(app, bumped, localUnread, chats, requests, error, context)) } }
    // Секундомер идущих групповых звонков: тикает, только пока хоть один звонок идёт.
    val callsRunning = activeCalls.value.isNotEmpty()
    // callsRunning is captured per launch, so the loop never re-checks it. It ends because a
    // change of key cancels this coroutine and starts a new one, which skips the loop when the
    // value is false.
    LaunchedEffect(callsRunning) {
        while (callsRunning) { nowMs.longValue = System.currentTimeMillis(); delay(1000) }
    }

    // In decoy mode only chats whose id is in decoyIds survive, and outside it every chat passes.
    // The filter runs before sorting, and bumped is given to the comparator along with pinned.
    val sorted = chats.value.filter { !decoy || it.id in decoyIds.value }
        .sortedWith(RecencyTiebreaker(PinnedFirstComparator(pinned), bumped))
    // Запросы на переписку в режиме двойного дна не показываем.
    val shownRequests = if (decoy) emptyList() else requests.value
    // Список держит на месте первый видимый чат, даже когда другой встаёт над ним; чат, поднявшийся
    // наверх (новое сообщение, закрепление), должен быть виден, если список и так был вверху.
    val listState = rememberLazyListState()
    // Keyed by the top chat's id. Index 1 still counts as being at the top: when a chat is
    // inserted above, the list keeps its old first item in view, so that item's index becomes 1
    // and the scroll brings the new one into view.
    LaunchedEffect(sorted.firstOrNull()?.id) { if (listState.firstVisibleItemIndex <= 1) listState.scrollToItem(0) }

    // The host hands openSwitcher to the content, and its only use here is the long press on ☰.
    SuperAppHost(app, "chats", onAppChange) { openSwitcher, _ ->
        Column(Modifier.fillMaxSize().background(bg).statusBarsPadding()) {
            // Шапка: «Чаты», «+» (нажатие — новый чат, удержание — новая группа) и ☰ (нажатие —
            // профиль, удержание — переключатель приложений).
            Row(Modifier.fillMaxWidth().padding(start = 20.dp, end = 16.dp, top = 16.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("Чаты", color = ink, fontSize = 32.sp, fontWeight = FontWeight.Black, modifier = Modifier.weight(1f))
                PlusButton(onNewChat, onNewGroup)
                Spacer(Modifier.width(10.dp))
                CircleButton("☰", size = 44.dp, fontSize = 18.sp, onClick = onProfile, onLongClick = openSwitcher)
            }
            error.value?.let { Text(it, color = accent, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 20.dp, vertical = 4.dp)) }
            // The empty hint needs a null error, so a failed load shows only the error line.
            if (sorted.isEmpty() && shownRequests.isEmpty() && error.value == null) {
                Text("Чатов пока нет", color = muted, fontSize = 15.sp, modifier = Modifier.padding(20.dp))
            }
            LazyColumn(Modifier.weight(1f), state = listState) {
                // Request keys carry a prefix so they can't equal a chat id, because keys in one
                // LazyColumn must be unique.
                val requestItem = RequestItemContent(shownRequests, scope, app, context, onOpenChat, chats, requests, error)
                // Each item calls the content object with its LazyItemScope and index.
                items(shownRequests.size, key = { "request " + shownRequests[it].id }) { requestItem(this, it) }
                val chatItem = ChatItemContent(sorted, darkTheme, decoy, onOpenChat, app, scope, context, viewerUrl, activeCalls, nowMs, drafts, pinned, mutedIds, localUnread, decoyIds, menuChatId, chats, requests, error)
                items(sorted.size, key = { sorted[it].id }) { chatItem(this, it) }
            }
        }
        // The viewer overlays the list while viewerUrl isn't blank, and its dismiss callback
        // clears viewerUrl to close it.
        if (viewerUrl.value.isNotBlank()) AvatarViewer(viewerUrl.value) { viewerUrl.value = "" }
    }
}

/** Загружает чаты и запросы в состояния экрана; ошибка показывается строкой над списком. */
@Suppress("UNUSED_PARAMETER")
internal suspend fun reloadChatList(
    app: AppState,
    chats: MutableState<List<ChatSummary>>,
    requests: MutableState<List<ChatRequest>>,
    error: MutableState<String?>,
    context: Context,
) {
    // Chats and requests are fetched one after the other inside one runCatching. If getChats
    // throws, nothing changes. If getRequests throws, the new chats stay shown with the old
    // requests and the error line is set. A full success clears any earlier error.
    runCatching {
        val loaded = app.chats.getChats()
        // Названия нужны уведомлениям о новых сообщениях: они известны, как только чат показан.
        app.cacheChatTitles(loaded.associate { it.id to it.displayTitle })
        chats.value = loaded
        requests.value = app.chats.getRequests()
    }.onSuccess { error.value = null }
        .onFailure { error.value = "Не удалось загрузить чаты: ${it.message}" }
}

/** Принимает запрос, обновляет список и открывает чат через pendingOpenChatId. */
internal suspend fun acceptRequestBody(
    app: AppState,
    request: ChatRequest,
    chats: MutableState<List<ChatSummary>>,
    requests: MutableState<List<ChatRequest>>,
    error: MutableState<String?>,
    context: Context,
) {
    // A failed accept becomes null rather than an error. The list reloads either way, before the
    // open is requested, and the chat opens only when a summary came back.
    val summary = runCatching { app.chats.acceptRequest(request.id) }.getOrNull()
    reloadChatList(app, chats, requests, error, context)
    if (summary != null) PendingOpenChatSetter(app)(summary.id)
}

/** Перезагружает список при каждом возвращении экрана (ON_RESUME). */
internal fun chatListScreenEffect(
    owner: LifecycleOwner,
    scope: CoroutineScope,
    app: AppState,
    chats: MutableState<List<ChatSummary>>,
    requests: MutableState<List<ChatRequest>>,
    error: MutableState<String?>,
    context: Context,
    effectScope: DisposableEffectScope,
): DisposableEffectResult {
    // The reload is launched on the scope passed in, the screen's coroutine scope, so leaving the
    // screen cancels a reload in flight.
    val obs = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_RESUME) scope.launch { reloadChatList(app, chats, requests, error, context) }
    }
    // A lifecycle that is already resumed sends ON_RESUME to a newly added observer at once, so
    // the list also reloads as soon as this effect starts.
    owner.lifecycle.addObserver(obs)
    // This is returned as the effect's result, and Compose disposes it when the keys change or the
    // screen leaves composition.
    return LifecycleObserverDisposable(owner, obs)
}

/**
 * Свежесть чата для сортировки: поднятые живыми событиями идут первыми (первый в [bumped] —
 * самый свежий), остальные — по времени последнего сообщения.
 */
internal fun recency(bumped: MutableState<List<String>>, chat: ChatSummary): Long {
    // With bumped = [b, a], b gets Long.MAX_VALUE and a gets Long.MAX_VALUE − 1. Both are above
    // any epoch-millisecond time, so bumped chats outrank all others and keep their bumped order.
    val i = bumped.value.indexOf(chat.id)
    if (i >= 0) return Long.MAX_VALUE - i
    // A missing or unparseable time gives 0, the lowest value, the same as a message sent at the
    // epoch.
    return instantOf(chat.lastMessageAt)?.toInstant()?.toEpochMilli() ?: 0L
}

/** Время в строке чата: сегодня — «14:05», в этом году — «5 мар.», раньше — «05.03.23». */
internal fun rowTime(lastMessageAt: String): String {
    // The time is moved to the device's zone before dates are compared, so "today" and "this year"
    // follow the local calendar. A string that fails to parse gives an empty time.
    val at = instantOf(lastMessageAt)?.atZoneSameInstant(ZoneId.systemDefault()) ?: return ""
    val today = LocalDate.now(at.zone)
    val pattern = when {
        at.toLocalDate() == today -> "HH:mm"
        at.year == today.year -> "d MMM"
        else -> "dd.MM.yy"
    }
    // The Russian locale supplies the month abbreviation for the d MMM pattern.
    return at.format(DateTimeFormatter.ofPattern(pattern, Locale("ru")))
}

/**
 * OffsetDateTime.parse needs an offset or Z in the string, so a time without one, or any malformed
 * text, becomes null.
 */
private fun instantOf(iso: String): OffsetDateTime? = runCatching { OffsetDateTime.parse(iso) }.getOrNull()

/** Строка чата: аватар (с точкой «в сети»), название с метками, время, превью/черновик/звонок, счётчик и меню. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun ChatRow(
    chat: ChatSummary,
    avatarUrl: String,
    onAvatarClick: (String) -> Unit,
    callSeconds: Long?,
    time: String,
    draft: String,
    isPinned: Boolean,
    isMuted: Boolean,
    unread: Boolean,
    darkTheme: Boolean,
    isDecoy: Boolean,
    showDecoyTap: Boolean,
    menuOpen: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    onMenuDismiss: () -> Unit,
    onPin: () -> Unit,
    onMute: () -> Unit,
    onToggleDecoy: () -> Unit,
    onDelete: () -> Unit,
    online: Boolean = false,
) {
    Box {
        Row(
            Modifier.fillMaxWidth().combinedClickable(onClick = onClick, onLongClick = onLongClick).padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Аватар открывается во весь экран, только если он есть.
            Box(Modifier.clip(CircleShape).then(if (avatarUrl.isNotBlank()) Modifier.clickable { onAvatarClick(avatarUrl) } else Modifier)) {
                FenlevioAvatar(chat.displayTitle, avatarUrl, 52.dp)
                // The dot is a 14 dp bg-coloured circle padded by 2 dp, leaving a 10 dp Ok circle
                // inside, so a ring separates it from the avatar.
                if (online) Box(
                    Modifier.align(Alignment.BottomEnd).size(14.dp).clip(CircleShape).background(bg).padding(2.dp)
                        .clip(CircleShape).background(Ok).semantics { contentDescription = "в сети" },
                )
            }
            Column(Modifier.weight(1f).padding(start = 12.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                        // fill = false lets the title take only the width it needs, so the marks
                        // sit right after it and the title is cut only when space runs out.
                        Text(chat.displayTitle, color = ink, fontSize = 16.sp, fontWeight = if (unread) FontWeight.Bold else FontWeight.SemiBold,
                            maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f, fill = false))
                        if (isPinned) Text(" 📌", fontSize = 12.sp)
                        if (isMuted) Text(" 🔕", fontSize = 12.sp)
                        if (isDecoy && showDecoyTap) Text(" 🎭", fontSize = 12.sp)
                    }
                    Text(time, color = muted, fontSize = 12.sp, modifier = Modifier.padding(start = 8.dp))
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Идущий звонок важнее черновика, черновик — превью последнего сообщения.
                    val line = when {
                        // callSeconds 125 gives 2:05, and minutes aren't wrapped into hours.
                        callSeconds != null -> "📞 Идёт звонок · %d:%02d".format(callSeconds / 60, callSeconds % 60)
                        draft.isNotBlank() -> "Черновик: $draft"
                        else -> previewOf(chat.lastMessagePreview)
                    }
                    // Call and draft lines use accent so they stand apart from a plain preview.
                    Text(line, color = if (callSeconds != null || draft.isNotBlank()) accent else muted, fontSize = 14.sp,
                        maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                    // The badge is muted for muted chats; otherwise it is badgeRed in the dark
                    // theme and accent in the light one.
                    if (unread) Box(
                        Modifier.padding(start = 8.dp).height(20.dp).widthIn(min = 20.dp).clip(CircleShape)
                            .background(if (isMuted) muted else if (darkTheme) badgeRed else accent)
                            .semantics { contentDescription = "непрочитано" },
                        contentAlignment = Alignment.Center,
                    ) {
                        // The number shows only for a positive unreadCount, so with unread true
                        // and a zero count the badge is an empty 20 dp dot.
                        if (chat.unreadCount > 0) Text("${chat.unreadCount}", color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 6.dp))
                    }
                }
            }
        }
        FenlevioMenu(menuOpen, onMenuDismiss) {
            FenlevioMenuItem(if (isPinned) "Открепить" else "Закрепить", onClick = onPin)
            FenlevioMenuItem(if (isMuted) "Включить звук" else "Без звука", onClick = onMute)
            // В самом режиме двойного дна состав его чатов не меняют.
            if (showDecoyTap) FenlevioMenuItem(if (isDecoy) "Убрать из двойного дна" else "Показывать в двойном дне", onClick = onToggleDecoy)
            FenlevioMenuItem("Удалить чат", destructive = true, onClick = onDelete)
        }
    }
}

/** Запрос на переписку: кто пишет, «Принять» и «Заблокировать». */
@Composable
internal fun RequestRow(req: ChatRequest, onAccept: () -> Unit, onDecline: () -> Unit) {
    // Padding, then a rounded clip and card background, then padding again insets the card from
    // the list edges and its content inside the card.
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp).clip(RoundedCornerShape(18.dp)).background(card).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        FenlevioAvatar(req.fromName, null, 44.dp, senderName = req.fromLogin)
        Column(Modifier.weight(1f).padding(start = 12.dp)) {
            Text(req.fromName, color = ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text("@${req.fromLogin} хочет переписываться", color = muted, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Принять", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.clip(RoundedCornerShape(14.dp)).background(accent).clickable(onClick = onAccept).padding(horizontal = 14.dp, vertical = 6.dp))
                // This second action, labelled as blocking, calls onDecline.
                Text("Заблокировать", color = ink, fontSize = 14.sp,
                    modifier = Modifier.clip(RoundedCornerShape(14.dp)).background(bg).clickable(onClick = onDecline).padding(horizontal = 14.dp, vertical = 6.dp))
            }
        }
    }
}

/**
 * Цель ChatListScreenList — второго варианта списка (строки ChatListScreenRow с иконкой, цветом,
 * счётчиком и блокировкой). Экран собран на ChatItemContent/RequestItemContent, которым нужны
 * черновики, звонки, двойное дно и меню, а у этого варианта их нет; он не вызывается и ничего не
 * добавляет в список.
 */
@Suppress("UNUSED_PARAMETER")
internal fun chatListScreenList(
    loading: Boolean, chats: List<ChatSummary>, bumped: MutableState<List<String>>, scope: CoroutineScope, app: AppState,
    context: Context, onOpenChat: (ChatSummary) -> Unit, requests: MutableState<List<ChatRequest>>,
    localUnread: MutableState<Set<String>>, isRefreshing: Boolean, error: MutableState<String?>, query: State<String>,
    lastRefresh: MutableLongState, pinned: State<Set<String>>, muted: State<Set<String>>, blockedIds: State<Set<String>>,
    selected: MutableState<String?>, now: State<Long>, dialogChat: MutableState<ChatSummary?>, listScope: LazyListScope,
): Any = Unit

/**
 * Цель перезапуска ChatListScreenRow (строка второго варианта списка). Перезапуск Compose
 * выполняет сам, а сам вариант не используется (см. [chatListScreenList]), поэтому здесь ничего
 * не рисуется.
 */
@Suppress("UNUSED_PARAMETER")
internal fun chatListScreenRow(
    summary: ChatSummary, name: String, onSelect: ((ChatSummary) -> Unit)?, lastActive: Long?, preview: String,
    time: String, isSelected: Boolean, isRequest: Boolean, isUnread: Boolean, isMuted: Boolean, isPinned: Boolean,
    isOnline: Boolean, isBlocked: Boolean, onOpen: () -> Unit, onLongPress: () -> Unit, onMute: () -> Unit,
    onPin: () -> Unit, onDelete: () -> Unit, onBlock: () -> Unit, onDismiss: () -> Unit, iconRes: Int, tint: Int,
    badgeCount: Int, composer: Composer, changed: Int,
): Any = Unit
