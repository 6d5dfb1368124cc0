/*
 * Runs the mail section inside SuperAppHost. MailMain keeps every piece of screen state in
 * remembered MutableState values and shows one of four views, picked in order: the compose form,
 * an open thread, the rules screen, or the folder list with search. The internal functions below
 * take those same state objects and write them from coroutines in MailMain's scope; this is how
 * list loads, paging, search, folder switches and opening a message reach the UI. Sends go through
 * AppState.sendMailBg. MailMain watches state.mailSending and, once it holds null again, bumps a
 * counter that re-runs the list, counter and thread loads.
 */
package dev.fenlevio.app.ui

import android.content.ContentResolver
import android.graphics.Bitmap
import android.net.Uri
import android.provider.OpenableColumns
import android.text.Html
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import dev.fenlevio.app.AppState
import dev.fenlevio.app.FenlevioApp
import dev.fenlevio.app.data.MailApi
import dev.fenlevio.app.data.MailAttach
import dev.fenlevio.app.data.MailAttachMeta
import dev.fenlevio.app.data.MailContact
import dev.fenlevio.app.data.MailFolder
import dev.fenlevio.app.data.MailFull
import dev.fenlevio.app.data.MailMsg
import dev.fenlevio.app.data.MailRule
import dev.fenlevio.app.data.MailSearchResult
import dev.fenlevio.app.data.MailThreadMsg
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Почта: папки со счётчиками, треды, письмо, ответ, пересылка, новое письмо, правила и поиск. */
@Composable
fun MailScreen(state: AppState, onShowProfile: () -> Unit, onAppChange: (String) -> Unit) =
    SuperAppHost(state, "mail", onAppChange) { openSwitcher, _ -> MailMain(state, onShowProfile, openSwitcher) }

/**
 * The when-branches are tried top to bottom, so a non-null draft hides an open message, and an
 * open message hides the rules screen.
 */
@Composable
private fun MailMain(state: AppState, onShowProfile: () -> Unit, openSwitcher: () -> Unit) {
    val api = state.mail
    val scope = rememberCoroutineScope()
    val folders = remember { mutableStateOf<List<MailFolder>>(emptyList()) }
    // Nullable, but it starts at "INBOX", and curFolder below falls back to the same value when it
    // is null.
    val folder = remember { mutableStateOf<String?>("INBOX") }
    val curFolder = folder.value ?: "INBOX"
    val msgs = remember { mutableStateOf<List<MailMsg>>(emptyList()) }
    val total = remember { mutableStateOf(0) }
    // loadMailPage sets this from the list size before each page request.
    val page = remember { mutableStateOf(1) }
    // Unread counts keyed by a folder's imap name, as read by the folder chips.
    val unread = remember { mutableStateOf<Map<String, Int>>(emptyMap()) }
    val loading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // Passed as the busy flag when a row opens, and as both busy and sending when a compose send
    // runs.
    val opening = remember { mutableStateOf(false) }
    val open = remember { mutableStateOf<MailFull?>(null) }
    // Folder of the message being opened, set before it opens. It decides the Sent reply mode and
    // is handed to forward, spam and delete.
    val openMsgFolder = remember { mutableStateOf("INBOX") }
    // A non-null draft switches to the compose view. The three compose strings below are held here
    // rather than in the form, so the send holder can read them.
    val compose = remember { mutableStateOf<MailDraft?>(null) }
    val composeTo = remember { mutableStateOf("") }
    val composeSubject = remember { mutableStateOf("") }
    val composeBody = remember { mutableStateOf("") }
    val rules = remember { mutableStateOf<List<MailRule>>(emptyList()) }
    val showRules = remember { mutableStateOf(false) }
    val query = remember { mutableStateOf("") }
    val found = remember { mutableStateOf<List<MailSearchResult>>(emptyList()) }
    // Above zero while the title is being pressed, which tints the title with the accent colour.
    val hold = remember { mutableFloatStateOf(0f) }
    // The background send as collected from a StateFlow. It is non-null while a send exists and is
    // shown as the first row of the list.
    val pending by state.mailSending.collectAsState()

    // Отправка идёт в фоне: когда она завершилась, список, счётчики и открытый тред перечитываются.
    val sent = remember { mutableStateOf(0) }
    // first returns at once if mailSending already holds null, so sent bumps immediately;
    // otherwise the coroutine waits until the flow next holds null.
    val afterSend: () -> Unit = { scope.launch { state.mailSending.first { it == null }; sent.value++ } }
    // Keyed only by sent, so it runs on first composition (loading "INBOX") and after each send,
    // reading curFolder as it is at that moment. A folder switch loads through selectFolder
    // instead.
    LaunchedEffect(sent.value) { loadMail(scope, loading, error, msgs, total, api, curFolder) }
    // Счётчики перечитываются и при открытии письма: сервер отметил его прочитанным.
    LaunchedEffect(curFolder, sent.value, open.value == null) { runCatching { folders.value = api.folders(); unread.value = api.counts().unread } }
    // Created once. It holds the remembered states, which stay the same objects across
    // recompositions.
    val selectFolder = remember { SelectMailFolder(folder, query, scope, loading, error, msgs, total, api) }
    // Each change to the query restarts this effect and cancels the previous run during its delay.
    // The search therefore runs only after 300 ms without edits; typing "abc" quickly sends one
    // request.
    LaunchedEffect(query.value) {
        val q = query.value.trim()
        // A cleared query empties the results at once, without waiting.
        if (q.isEmpty()) { found.value = emptyList(); return@LaunchedEffect }
        delay(300)
        runCatching { found.value = api.search(q) }.onFailure { error.value = it.message }
    }
    // Строка списка открывает письмо через MailRowOpen (её страница — страница списка); папка письма — текущая.
    val openRow = MailRowOpen(scope, msgs, loading, api, curFolder, open, opening, error, page, error)
    // The folder is recorded before the open starts, so the detail view knows where the message
    // lives.
    val onOpen: (MailMsg) -> Unit = { m -> openMsgFolder.value = curFolder; openRow(m) }

    when {
        compose.value != null -> {
            BackHandler { compose.value = null }
            // opening is passed as both busy and sending. mailComposeSend sends through
            // MailSendDraft with composeBody as the draft and error as the status, so a send
            // empties the body field and clears any shown error.
            val send = MailComposeSend(loading, error, state, msgs, open, opening, scope, composeSubject, composeBody, composeTo, opening, api)
            // MailCompose calls its close action before onSend, so the draft view is already gone
            // when the send starts. afterSend then waits for the background send to clear.
            MailCompose(state, compose.value!!, composeTo, composeSubject, composeBody, { compose.value = null }) { to, cc, bcc, replyTo, atts ->
                send(to, cc, bcc, replyTo, atts); afterSend()
            }
        }
        open.value != null -> {
            BackHandler { open.value = null }
            // Remembered inside this branch, so the typed reply is dropped once the thread closes.
            // The reply holders built below capture open.value at this composition and read reply
            // when they are called.
            val reply = remember { mutableStateOf("") }
            // Ответ треда: отправителю (MailThreadReply), из «Отправленных» — тому же получателю (MailSentThreadReply).
            val onReply = if (openMsgFolder.value == "Sent") MailSentThreadReply(scope, api, open.value!!, open, loading, error, open, opening, reply, error)
                else MailThreadReply(scope, api, open.value!!, open, loading, error, open, opening, reply, error)
            // sent.value is passed so MailDetail reloads the thread after a send. Forward rebuilds
            // a MailMsg from the open message's fields and hands it, with the open folder and the
            // compose state, to mailForwardCoroutine.
            MailDetail(state, open.value!!, openMsgFolder.value, sent.value, reply, onReply, afterSend, { open.value = null }, onForward = {
                val f = open.value!!
                scope.launch { mailForwardCoroutine(api, MailMsg(f.id, f.from, f.to, f.subject, f.date), openMsgFolder.value, compose) }
            }, onSpam = {
                scope.launch { mailMainSpamAndReload(api, open.value!!, openMsgFolder, open, folder, scope, loading, error, msgs, total) }
            }, onDelete = {
                scope.launch { deleteOpenMailAndReload(api, open.value!!, openMsgFolder, open, folder, scope, loading, error, msgs, total) }
            })
        }
        // Reached only when nothing is being composed or opened.
        showRules.value -> {
            BackHandler { showRules.value = false }
            MailRulesScreen(api, rules, folders) { showRules.value = false }
        }
        else -> Column(Modifier.fillMaxSize().background(bg).statusBarsPadding()) {
            // Шапка: название папки (удержание — перечитать), «+» — новое письмо, ☰ — профиль / переключатель.
            Row(Modifier.fillMaxWidth().padding(start = 20.dp, end = 16.dp, top = 16.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                // Falls back to "Почта" until the folder list loads, or when no folder matches
                // curFolder.
                val title = folders.value.firstOrNull { it.imap == curFolder }?.ru ?: "Почта"
                Text(title, color = if (hold.floatValue > 0f) accent else ink, fontSize = 32.sp, fontWeight = FontWeight.Black, maxLines = 1,
                    modifier = Modifier.weight(1f).pointerInput(curFolder) {
                        // Keyed by curFolder so the gesture handler restarts and reloads the
                        // folder now shown, not the one captured first.
                        detectTapGestures(onPress = { awaitHoldPress(it, { loadMail(scope, loading, error, msgs, total, api, curFolder) }, scope, hold) })
                    })
                // A fresh MailDraft replaces compose.value. MailCompose's LaunchedEffect(draft)
                // then copies its fields into the shared compose strings.
                Box(Modifier.size(44.dp).clip(CircleShape).background(card).clickable { compose.value = MailDraft("", "", null) }, contentAlignment = Alignment.Center) {
                    Text("+", color = accent, fontSize = 26.sp, fontWeight = FontWeight.Bold)
                }
                Spacer(Modifier.width(10.dp))
                // A tap opens the profile and a long press opens the app switcher.
                CircleButton("☰", size = 44.dp, fontSize = 18.sp, onClick = onShowProfile, onLongClick = openSwitcher)
            }
            SfSearchPill(query.value, {}) { query.value = it }
            // Choosing a folder clears the query and reloads the list. The rules chip opens the
            // rules view and refetches rules and folders in the background.
            MailFolderChips(folders.value, unread.value, curFolder, selectFolder) { showRules.value = true; reloadMailRulesScreen(scope, error, api, rules, folders) }
            ErrorNote(error.value.orEmpty())
            // A blank query, including one of spaces only, keeps the normal list; the search
            // effect trims the same text before deciding.
            if (query.value.isNotBlank()) {
                LazyColumn(Modifier.weight(1f).fillMaxWidth(), content = MailSearchResultItems(found, open, scope, openMsgFolder, api))
            } else {
                // groupBy keeps the order in which each subject first appears and the order inside
                // each group. For example, "Re: Report" and "FWD: report" both become "report" and
                // share one thread row.
                val groups = msgs.value.groupBy { normMailSubject(it.subject) }.values.toList()
                val listState = rememberLazyListState()
                // True when the last visible item is the last of all items; an empty list gives
                // false. The pending row and the "no mail" row count as items.
                val atEnd by remember { derivedStateOf { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index == listState.layoutInfo.totalItemsCount - 1 } }
                // Список долистан до конца, а писем в папке больше, чем показано: следующая страница.
                LaunchedEffect(atEnd, curFolder, msgs.value.size) { if (atEnd && msgs.value.size < total.value) loadMailPage(api, curFolder, msgs, total, page, error) }
                // The spinner replaces the list only while the list is empty; later reloads keep
                // the old rows visible.
                if (loading.value && groups.isEmpty()) Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = accent) }
                else LazyColumn(Modifier.weight(1f).fillMaxWidth(), listState) {
                    // The background send row always comes first, and dismissing it calls
                    // state.clearMailSending.
                    pending?.let { p -> item { MailListPendingItem(MailPending(p.to, p.subject, p.body, p.error, p.detail)) { state.clearMailSending() }(this) } }
                    // "Писем нет" appears only when there are neither threads nor a pending send.
                    if (groups.isEmpty() && pending == null) item { Text("Писем нет", color = muted, fontSize = 14.sp, modifier = Modifier.padding(20.dp)) }
                    // Each thread row is keyed by the id of its group's first message.
                    items(groups.size, MailListItemKey({ it.first().id }, groups), MailListItemContentType(MailListNullContentType, groups)) {
                        // Rows are marked outgoing only in "Sent". After a row delete, the unread
                        // counts are refetched here as well, and a failure there is ignored.
                        MailListItem(groups, it, curFolder == "Sent", onOpen,
                            onRowReply = { m -> scope.launch { mailReplyCoroutine(api, m, curFolder, compose) } },
                            onRowForward = { m -> scope.launch { mailForwardCoroutine(api, m, curFolder, compose) } },
                            onRowDelete = { m -> scope.launch { deleteMailAndReload(curFolder, api, m, scope, loading, error, msgs, total); runCatching { unread.value = api.counts().unread } } })
                    }
                }
            }
        }
    }
}

/** Выбор папки (цель SelectMailFolder): поиск сбрасывается, список папки перечитывается. */
@Suppress("UNCHECKED_CAST")
internal fun selectMailFolder(
    folder: MutableState<*>, query: MutableState<*>, scope: CoroutineScope, loading: MutableState<*>, error: MutableState<*>,
    msgs: MutableState<*>, total: MutableState<*>, api: MailApi, f: MailFolder,
) {
    (folder as MutableState<String?>).value = f.imap
    (query as MutableState<String>).value = ""
    // Clearing the query also clears the search results through MailMain's query effect. The new
    // curFolder makes MailMain refetch the counters.
    loadMail(scope, loading as MutableState<Boolean>, error as MutableState<String?>, msgs as MutableState<List<MailMsg>>, total as MutableState<Int>, api, f.imap)
}

/** Результаты поиска (цель MailSearchResultItems): нажатие открывает письмо из его папки. */
@Suppress("UNCHECKED_CAST")
internal fun mailSearchResultItems(found: MutableState<*>, open: MutableState<*>, scope: CoroutineScope, openMsgFolder: MutableState<*>, api: MailApi, list: LazyListScope) {
    // Read once when the item block is built; each MailSearchRow gets the result at its index.
    val results = found.value as List<MailSearchResult>
    list.items(results.size) { i ->
        val r = results[i]
        MailSearchRow(r) {
            scope.launch {
                // The folder comes from the result, not from curFolder, so a hit in another folder
                // opens with its own folder for reply, spam and delete. A failed fetch does
                // nothing.
                runCatching { api.message(r.id, r.folder) }.onSuccess { (openMsgFolder as MutableState<String>).value = r.folder; (open as MutableState<MailFull?>).value = it }
            }
        }
    }
}

/** «Отправить» нового письма (цель MailSendDraft): письмо уходит в фоне, текст черновика и ошибка сбрасываются. */
@Suppress("UNUSED_PARAMETER")
internal fun mailSendDraft(
    app: AppState, loading: MutableState<Boolean>, error: MutableState<String?>, mails: MutableState<List<MailMsg>>, scope: CoroutineScope,
    selected: MutableState<MailFull?>, busy: MutableState<Boolean>, draft: MutableState<String>, status: MutableState<String?>, api: MailApi,
    to: String, subject: String, body: String, replyTo: String, atts: List<Any?>, cc: String, bcc: String,
) {
    // A blank replyTo becomes null, and items of atts that are not MailAttach are dropped. The
    // other passed states go unused.
    app.sendMailBg(to, subject, body, replyTo.ifBlank { null }, atts.filterIsInstance<MailAttach>(), cc, bcc)
    // Clears whichever state the caller passed as draft; mailComposeSend passes the body field.
    draft.value = ""
    status.value = null
}

/**
 * «Отправить» нового письма (цель MailComposeSend): та же отправка, что у MailSendDraft. Тема и текст — из полей
 * [draftSubject] и [draftBody]; четыре строки — адреса «Кому» (без хвостовой запятой), копии и скрытой копии и письмо, на
 * которое это ответ.
 */
@Suppress("UNUSED_PARAMETER")
internal fun mailComposeSend(
    loading: MutableState<Boolean>, error: MutableState<String?>, app: AppState, mails: MutableState<List<MailMsg>>, selected: MutableState<MailFull?>,
    busy: MutableState<Boolean>, scope: CoroutineScope, draftSubject: MutableState<String>, draftBody: MutableState<String>, draftTo: MutableState<String>,
    sending: MutableState<Boolean>, api: MailApi, to: String, cc: String, bcc: String, replyTo: String, atts: List<Any?>,
) = MailSendDraft(app, loading, error, mails, scope, selected, busy, draftBody, error, api)(to, draftSubject.value, draftBody.value, replyTo, atts, cc, bcc)

/**
 * Открыть письмо папки [folder] (цель MailOpenMessage): путь экрана [mailOpenCoroutine], [loading] — флаг открытия.
 * Папки открытого письма, подсветки и непрочитанных среди захваченного нет: папку ставит строка списка, а счётчики
 * MailMain перечитывает, когда письмо открыто.
 */
internal fun mailOpenMessage(
    scope: CoroutineScope, folder: String, api: MailApi, mails: MutableState<List<MailMsg>>, loading: MutableState<Boolean>,
    error: MutableState<String?>, selected: MutableState<MailFull?>, m: MailMsg,
) {
    // mailOpenCoroutine gets three new states that no other code holds, so whatever it writes into
    // them is seen only within that call.
    scope.launch { mailOpenCoroutine(m, loading, mails, api, folder, selected, mutableStateOf(null), mutableStateOf(folder), mutableStateOf(emptyMap()), error) }
}

/**
 * Нажатие на строку списка (цель MailRowOpen): письмо открывается, как в цели MailOpenMessage, с флагом открытия
 * [busy]. [page] — страница списка, которую дополняет его прокрутка ([loadMailPage]).
 */
@Suppress("UNUSED_PARAMETER")
internal fun mailRowOpen(
    scope: CoroutineScope, mails: MutableState<List<MailMsg>>, loading: MutableState<Boolean>, api: MailApi, folder: String,
    selectedMail: MutableState<MailFull?>, busy: MutableState<Boolean>, error: MutableState<String?>, page: MutableState<Int>,
    status: MutableState<String?>, m: MailMsg,
) = MailOpenMessage(scope, folder, api, mails, busy, error, selectedMail)(m)

/**
 * Ответ на [full] фоновой отправкой приложения: из «Отправленных» ([fromSent]) — получателю письма, иначе отправителю; тема
 * с «Re: », если его там ещё нет.
 */
internal fun sendMailReply(full: MailFull, fromSent: Boolean, body: String, atts: List<MailAttach>) = FenlevioApp.state()
    .sendMailBg(if (fromSent) full.to else full.from, if (full.subject.startsWith("Re:", true)) full.subject else "Re: ${full.subject}", body, full.messageId, atts)

/**
 * Ответ треда отправителю письма [full] (цель MailThreadReply): текст [draft] уходит фоновой отправкой приложения
 * (AppState среди захваченного нет), как ответ на [full].
 */
@Suppress("UNUSED_PARAMETER")
internal fun mailThreadReply(
    scope: CoroutineScope, api: MailApi, full: MailFull, mail: MutableState<MailFull?>, loading: MutableState<Boolean>, error: MutableState<String?>,
    reply: MutableState<MailFull?>, busy: MutableState<Boolean>, draft: MutableState<String>, status: MutableState<String?>,
) = sendMailReply(full, false, draft.value, emptyList())

/** Ответ треда из «Отправленных» (цель MailSentThreadReply): тот же ответ уходит получателю письма [full]. */
@Suppress("UNUSED_PARAMETER")
internal fun mailSentThreadReply(
    scope: CoroutineScope, api: MailApi, full: MailFull, mail: MutableState<MailFull?>, loading: MutableState<Boolean>, error: MutableState<String?>,
    reply: MutableState<MailFull?>, busy: MutableState<Boolean>, draft: MutableState<String>, status: MutableState<String?>,
) = sendMailReply(full, true, draft.value, emptyList())

/** Номер последней загрузки каждого списка писем. */
private val mailLoads = java.util.WeakHashMap<MutableState<List<MailMsg>>, Int>()

/**
 * Перечитывает первую страницу папки [folder] в [msgs]; ошибка — в [error]. Ответ более ранней загрузки, пришедший после
 * новой (папку успели сменить), список не перезаписывает.
 */
internal fun loadMail(
    scope: CoroutineScope, loading: MutableState<Boolean>, error: MutableState<String?>, msgs: MutableState<List<MailMsg>>,
    total: MutableState<Int>, api: MailApi, folder: String,
) {
    // Each call takes the next number for this msgs state under the lock. WeakHashMap lets an
    // entry go once nothing else refers to the state object.
    val load = synchronized(mailLoads) { ((mailLoads[msgs] ?: 0) + 1).also { mailLoads[msgs] = it } }
    scope.launch {
        loading.value = true
        // Only success checks the number. If a load for "Sent" (number 1) answers after a later
        // load for "INBOX" (number 2), the map holds 2 and the Sent list is dropped. Failures and
        // the loading flag are written by every load.
        runCatching { api.messages(folder) }
            .onSuccess { if (synchronized(mailLoads) { mailLoads[msgs] } == load) { msgs.value = it.messages; total.value = it.total; error.value = null } }
            .onFailure { error.value = it.message ?: "Ошибка" }
        loading.value = false
    }
}

/**
 * Следующая страница папки [folder] в конец списка [msgs]. Страница — по числу уже показанных писем (по 30 на странице):
 * [loadMail] перечитывает список с первой.
 */
internal suspend fun loadMailPage(
    api: MailApi, folder: String, msgs: MutableState<List<MailMsg>>, total: MutableState<Int>, page: MutableState<Int>, error: MutableState<String?>,
) {
    // Uses integer division, so 60 messages give page 3 and 30 give page 2. The page number is
    // written before the request.
    page.value = msgs.value.size / 30 + 1
    // Appends to the list as it is when the answer arrives. Cancellation of the calling effect is
    // not shown as an error.
    runCatching { api.messages(folder, page.value) }
        .onSuccess { msgs.value = msgs.value + it.messages; total.value = it.total }
        .onFailure { if (it !is CancellationException) error.value = it.message ?: "Ошибка" }
}

/** Перечитывает правила и папки для экрана правил. */
internal fun reloadMailRulesScreen(
    scope: CoroutineScope, error: MutableState<String?>, api: MailApi, rules: MutableState<List<MailRule>>, folders: MutableState<List<MailFolder>>,
) {
    scope.launch {
        // Rules load first; if that fails, folders are not refetched and the message goes into the
        // shared error.
        runCatching { rules.value = api.rules(); folders.value = api.folders() }.onFailure { error.value = it.message ?: "Ошибка" }
    }
}

/** Тема без «Re:»/«Fwd:» в начале, в нижнем регистре: по ней письма собираются в тред. */
internal fun normMailSubject(subject: String): String =
    subject.replace(Regex("^((re|fwd?)\\s*:\\s*)+", RegexOption.IGNORE_CASE), "").trim().lowercase()

/** Текст пересылаемого письма: заголовки оригинала и его текст. */
internal fun forwardBody(full: MailFull): String =
    "\n\n---------- Пересланное сообщение ----------\nОт: ${full.from}\nДата: ${full.date}\nТема: ${full.subject}\nКому: ${full.to}\n\n${full.bodyPlain}"

/** Имя выбранного файла; без него — последний сегмент пути. */
internal fun mailFileName(resolver: ContentResolver, uri: Uri): String =
    runCatching {
        // use closes the cursor. A failed query, no row or a null name falls through to the URI's
        // last segment after its last '/', so "docs/a.pdf" gives "a.pdf". If even that is missing,
        // the name is "file".
        resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
    }.getOrNull() ?: uri.lastPathSegment?.substringAfterLast('/') ?: "file"

/** Прогресс выгрузки вложения [id] нового письма. */
internal fun mailComposeSetProgress(uploads: MutableState<List<MailUpload>>, id: Long, p: Float) {
    // Entries with other ids are kept unchanged. An unknown id changes no entry but still stores a
    // new list.
    uploads.value = uploads.value.map { if (it.id == id) it.copy(progress = p) else it }
}

/** Нажатие на пузырь треда: показать письмо или скрыть его, если оно уже показано. */
internal fun togglePreviewAction(previewThread: MutableState<MailThreadMsg?>): (MailThreadMsg) -> Unit =
    { m -> previewThread.value = if (previewThread.value?.id == m.id) null else m }

/** «Заголовки»: письмо [m] целиком с сервера (от, кому, тема, дата). */
internal fun openFullMessageAction(scope: CoroutineScope, api: MailApi, m: MailThreadMsg, fullMsg: MutableState<MailMsg?>): () -> Unit = {
    scope.launch { runCatching { api.message(m.id, m.folder) }.onSuccess { fullMsg.value = MailMsg(it.id, it.from, it.to, it.subject, it.date) } }
}

@Composable
private fun MailChip(label: String, selected: Boolean, onClick: () -> Unit) {
    // Clip comes before clickable, so the press ripple stays inside the rounded shape.
    Box(Modifier.clip(RoundedCornerShape(18.dp)).background(if (selected) accent else card).clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 8.dp)) {
        Text(label, color = if (selected) Color.White else ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** Папки с числом непрочитанных ([current] — выбранная) и «Правила». */
@Composable
private fun MailFolderChips(folders: List<MailFolder>, unread: Map<String, Int>, current: String, onSelect: (MailFolder) -> Unit, onRules: () -> Unit) {
    // Scrolls sideways, so any number of folders fits on one line.
    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        folders.forEach { f ->
            val n = unread[f.imap] ?: 0
            // A folder with 3 unread shows its name followed by " 3"; zero or a missing count
            // shows only the name.
            MailChip(if (n > 0) "${f.ru} $n" else f.ru, f.imap == current) { onSelect(f) }
        }
        // The rules chip is never drawn as selected.
        MailChip("Правила", false, onRules)
    }
}

/**
 * Цель перезапуска RestartMailFolderChips: перерисовывает папки [MailFolderChips] — список папок, их
 * непрочитанные, выбранная папка, выбор папки и «Правила». Вторая карта (всего писем в папке) чипами не показывается;
 * второй список, флаг и прочие действия у них места не имеют.
 */
@Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")
internal fun restartMailFolderChips(
    folders: List<*>, unread: Map<*, *>, totals: Map<*, *>, onRules: Function0<*>, secondAction: Function0<*>,
    onSelect: Function1<*, *>, thirdAction: Function0<*>, fourthAction: Function0<*>, current: String, secondCallback: Function1<*, *>,
    secondList: List<*>, flag: Boolean, thirdCallback: Function1<*, *>, changed: Int, defaults: Int, composer: Composer, changedFlags: Int,
) {
    // Only folders, unread, current, onSelect and onRules reach MailFolderChips. The lambda is
    // then invoked directly with composer and changedFlags through an unchecked cast.
    val chips: @Composable () -> Unit = {
        MailFolderChips(folders as List<MailFolder>, unread as Map<String, Int>, current, onSelect as (MailFolder) -> Unit, onRules as () -> Unit)
    }
    (chips as (Composer, Int) -> Unit)(composer, changedFlags)
}

/**
 * Цель перезапуска RestartListContent: перерисовывает строки списка писем ([MailListItem]) — треды
 * [threads] папки [folder] (из «Отправленных» — исходящие), открытие, ответ, пересылка и удаление. Второй список,
 * две другие подписи, пятый колбэк, флаг и действия у строк места не имеют.
 */
@Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")
internal fun restartListContent(
    threads: List<*>, folder: String, onOpen: Function1<*, *>, secondList: List<*>, onRowReply: Function1<*, *>,
    onRowForward: Function1<*, *>, firstAction: Function0<*>, secondText: String, onRowDelete: Function1<*, *>, thirdText: String,
    fifthCallback: Function1<*, *>, flag: Boolean, secondAction: Function0<*>, changed: Int, defaults: Int, composer: Composer, changedFlags: Int,
) {
    // Threads are cast to lists of MailMsg and keyed as in MailMain's list, and "Sent" marks rows
    // as outgoing. The result is invoked with the given composer, as above.
    val groups = threads as List<List<MailMsg>>
    val list: @Composable () -> Unit = {
        LazyColumn {
            items(groups.size, MailListItemKey({ it.first().id }, groups), MailListItemContentType(MailListNullContentType, groups)) {
                MailListItem(groups, it, folder == "Sent", onOpen as (MailMsg) -> Unit, onRowReply as (MailMsg) -> Unit,
                    onRowForward as (MailMsg) -> Unit, onRowDelete as (MailMsg) -> Unit)
            }
        }
    }
    (list as (Composer, Int) -> Unit)(composer, changedFlags)
}

/** Строка треда: отправитель (в «Отправленных» — получатель), тема, дата, число писем и отметка непрочитанного. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun MailThreadRow(preview: MailMsg, count: Int, threadHasUnread: Boolean, outgoing: Boolean, onMenuOpen: () -> Unit, onOpen: () -> Unit) {
    // A tap opens the thread and a long press opens the row menu.
    Row(Modifier.fillMaxWidth().combinedClickable(onClick = onOpen, onLongClick = onMenuOpen).padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically) {
        // The dot is transparent rather than absent in read threads, so the text keeps the same
        // indent.
        Box(Modifier.size(8.dp).clip(CircleShape).background(if (threadHasUnread) accent else Color.Transparent))
        Column(Modifier.weight(1f).padding(start = 10.dp)) {
            val who = if (outgoing) "Кому: ${preview.to}" else preview.from
            // The count is added only for threads of two or more messages, e.g. "x@y (3)".
            Text(who + if (count > 1) " ($count)" else "", color = ink, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                fontWeight = if (threadHasUnread) FontWeight.Bold else FontWeight.Normal)
            Text(preview.subject.ifBlank { "(без темы)" }, color = ink, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // Shows the first ten characters of the date string.
        Text(preview.date.take(10), color = muted, fontSize = 12.sp)
    }
}

/** Строка фоновой отправки: «Отправка…» или ошибка с кнопкой убрать. */
@Composable
internal fun MailPendingRow(pending: MailPending, onDismiss: () -> Unit, modifier: Modifier) {
    Row(modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        // The spinner shows only while sending; a failed send shows its detail in red instead.
        if (!pending.error) CircularProgressIndicator(Modifier.size(18.dp), color = accent, strokeWidth = 2.dp)
        Column(Modifier.weight(1f).padding(start = 10.dp)) {
            Text(if (pending.error) "Не отправлено: ${pending.detail}" else "Отправка…", color = if (pending.error) badgeRed else ink, fontSize = 14.sp)
            Text("${pending.to} · ${pending.subject}", color = muted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // Only a failed send can be dismissed.
        if (pending.error) Text("✕", color = muted, fontSize = 18.sp, modifier = Modifier.clickable(onClick = onDismiss).padding(8.dp))
    }
}

/**
 * Цель перезапуска RestartMailPendingRow: перерисовывает строку фоновой отправки [MailPendingRow] с захваченными [pending] и
 * [onDismiss]. Заголовок, подписи, выбор, флаг, подсказка и прочие колбэки у строки места не имеют; changed, secondChanged и
 * defaults — маски изменений.
 */
@Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")
internal fun restartMailPendingRow(
    title: String, subtitle: String, labels: List<String>, selectedIndex: Int, count: Int, enabled: Boolean, hint: String?,
    onBack: () -> Unit, onSave: () -> Unit, onCancel: () -> Unit, onChange: (String) -> Unit, pending: MailPending, onDismiss: () -> Unit,
    onSelect: (String) -> Unit, onToggle: (String) -> Unit, onRemove: (String) -> Unit, changed: Int, secondChanged: Int, defaults: Int,
    composer: Composer?, changedFlags: Int,
) {
    // Only pending and onDismiss reach MailPendingRow, with an empty Modifier; the other
    // parameters go unused.
    val row: @Composable () -> Unit = { MailPendingRow(pending, onDismiss, Modifier) }
    (row as (Composer?, Int) -> Unit)(composer, changedFlags)
}

/** Пузырь письма в треде: свои — справа. Нажатие — письмо целиком, «Заголовки» — от/кому/тема. */
@Composable
internal fun MailThreadBubble(m: MailThreadMsg, html: Boolean, onPreview: (MailThreadMsg) -> Unit, onOpenFull: () -> Unit) {
    // Own messages align to the right, others to the left.
    Box(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp), contentAlignment = if (m.mine) Alignment.CenterEnd else Alignment.CenterStart) {
        // Bubbles take 85 % of the width, and own ones get the accent colour at 14 % opacity.
        Column(Modifier.fillMaxWidth(0.85f).clip(RoundedCornerShape(16.dp)).background(if (m.mine) accent.copy(alpha = 0.14f) else card)
            .clickable { onPreview(m) }.padding(12.dp)) {
            Text(if (m.mine) "Вы" else m.from, color = ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The bubble text is cut at eight lines; the dialog shows it whole.
            Text(mailText(m.body, html), color = ink, fontSize = 15.sp, maxLines = 8, overflow = TextOverflow.Ellipsis)
            m.attachments.forEach { Text("📎 ${it.name}", color = accent, fontSize = 13.sp) }
            Row {
                // Keeps the first 16 characters and swaps 'T' for a space, so a value shaped like
                // yyyy-MM-ddTHH:mm reads as date and time.
                Text(m.date.take(16).replace('T', ' '), color = muted, fontSize = 11.sp, modifier = Modifier.weight(1f))
                // "Заголовки" has its own click, separate from the bubble's preview click.
                Text("Заголовки", color = accent, fontSize = 11.sp, modifier = Modifier.clickable(onClick = onOpenFull))
            }
        }
    }
}

/**
 * HTML bodies are parsed in compact mode and flattened to trimmed plain text, which loses styling.
 * Plain bodies pass through untouched.
 */
private fun mailText(body: String, html: Boolean) = if (html) Html.fromHtml(body, Html.FROM_HTML_MODE_COMPACT).toString().trim() else body

/** Почтовый контакт в подсказках получателя. */
@Composable
internal fun MailContactRow(contact: MailContact, onClick: () -> Unit) {
    Column(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 8.dp)) {
        // A contact without a name shows its email once, as the main line.
        Text(contact.name.ifBlank { contact.email }, color = ink, fontSize = 15.sp)
        if (contact.name.isNotBlank()) Text(contact.email, color = muted, fontSize = 12.sp)
    }
}

@Composable
private fun MailSearchRow(r: MailSearchResult, onClick: () -> Unit) {
    Column(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 10.dp)) {
        Text(r.subject.ifBlank { "(без темы)" }, color = ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text("${r.folderRu} · ${r.from}", color = muted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(r.snippet, color = ink, fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
    }
    // A divider follows each search result.
    HorizontalDivider(thickness = 1.dp, color = card)
}

@Composable
private fun MailField(label: String, value: String, singleLine: Boolean = true, onChange: (String) -> Unit) {
    Box(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp).clip(RoundedCornerShape(12.dp)).background(card)
        .heightIn(min = 44.dp).padding(horizontal = 14.dp, vertical = 12.dp)) {
        // The label is drawn beneath the empty field as its placeholder.
        if (value.isEmpty()) Text(label, color = muted, fontSize = 15.sp)
        BasicTextField(value, onChange, singleLine = singleLine, textStyle = TextStyle(color = ink, fontSize = 15.sp), cursorBrush = SolidColor(accent), modifier = Modifier.fillMaxWidth())
    }
}

@Composable
private fun MailTopBar(title: String, onBack: () -> Unit, actions: @Composable () -> Unit = {}) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        // "‹" acts as the back button.
        Text("‹", color = accent, fontSize = 30.sp, modifier = Modifier.clickable(onClick = onBack).padding(horizontal = 8.dp))
        Text(title, color = ink, fontSize = 18.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
        actions()
    }
}

/** Открытый тред: письма пузырями, меню (переслать, в спам, удалить) и быстрый ответ с вложением. */
@Composable
private fun MailDetail(
    state: AppState, full: MailFull, folder: String, sent: Int, reply: MutableState<String>, onReply: () -> Unit, onSent: () -> Unit,
    onBack: () -> Unit, onForward: () -> Unit, onSpam: () -> Unit, onDelete: () -> Unit,
) {
    val api = state.mail
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val thread = remember { mutableStateOf<List<MailThreadMsg>>(emptyList()) }
    // Headers of the message picked through "Заголовки"; a non-null value shows the dialog with
    // headers.
    val fullMsg = remember { mutableStateOf<MailMsg?>(null) }
    // The message being previewed. Tapping the same bubble again clears it.
    val previewThread = remember { mutableStateOf<MailThreadMsg?>(null) }
    val menuOpen = remember { mutableStateOf(false) }
    // The quick reply holds at most one attachment.
    val attach = remember { mutableStateOf<MailAttach?>(null) }
    // Rendered PDF pages; a non-null value shows the preview dialog.
    val pdf = remember { mutableStateOf<List<Bitmap>?>(null) }
    // Тред перечитывается, когда отправка ответа завершилась.
    LaunchedEffect(full.id, sent) { runCatching { thread.value = api.thread(folder, full.id) } }
    // A cancelled pick returns null and is ignored.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch { attachMailUri(context, uri, state, attach, reply) }
    }
    Column(Modifier.fillMaxSize().background(bg).statusBarsPadding()) {
        MailTopBar(full.subject.ifBlank { "(без темы)" }, onBack) {
            Box {
                Text("⋮", color = ink, fontSize = 24.sp, modifier = Modifier.clickable { menuOpen.value = true }.padding(horizontal = 12.dp))
                FenlevioMenu(menuOpen.value, { menuOpen.value = false }) { MailDetailMenuContent(onForward, onSpam, onDelete, menuOpen) }
            }
        }
        val items = thread.value
        // Тред открывается на последнем письме.
        val listState = rememberLazyListState()
        // Jumps to the newest item whenever the count changes, including after a reload that
        // follows a send.
        LaunchedEffect(items.size) { if (items.isNotEmpty()) listState.requestScrollToItem(items.size - 1) }
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), listState) {
            // noKey lets the null keys fall back to index keys.
            items(items.size, MailDetailItemKey(MailDetailDefaultKey, items).noKey(), MailDetailItemContentType(MailDetailDefaultKey, items)) {
                MailDetailItem(items, fullMsg, previewThread, api, scope)(this, it)
            }
        }
        attach.value?.let { a -> Text("📎 ${a.name}  ✕", color = accent, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 16.dp).clickable { attach.value = null }) }
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("📎", fontSize = 22.sp, modifier = Modifier.clickable { picker.launch("*/*") }.padding(8.dp))
            Box(Modifier.weight(1f)) { MailField("Ответ…", reply.value, singleLine = false) { reply.value = it } }
            Text("Отправить", color = accent, fontWeight = FontWeight.Bold, modifier = Modifier.clickable {
                // Nothing is sent when the text is blank and no file is attached.
                if (reply.value.isBlank() && attach.value == null) return@clickable
                // Ответ уходит действием треда [onReply]; вложения его захваченное не держит — ответ с ним уходит здесь,
                // из «Отправленных» тому же получателю.
                val a = attach.value
                // onReply reads reply.value when called, so it must run before the field is
                // cleared below.
                if (a == null) onReply()
                else sendMailReply(full, folder == "Sent", reply.value, listOf(a))
                // onSent is MailMain's afterSend, which bumps sent once the background send clears
                // and so reloads this thread.
                reply.value = ""; attach.value = null; onSent()
            }.padding(8.dp))
        }
    }
    previewThread.value?.let { m ->
        MailMessageDialog(m, null, { previewThread.value = null }) { a -> scope.launch { openMailAttachment(context, api, m, a, pdf) } }
    }
    fullMsg.value?.let { h ->
        val m = thread.value.firstOrNull { it.id == h.id }
        // The dialog needs the thread message for its body and attachments. If the id is no longer
        // in the thread, no dialog is shown.
        if (m != null) MailMessageDialog(m, h, { fullMsg.value = null }) { a -> scope.launch { openMailAttachment(context, api, m, a, pdf) } }
    }
    // Dismissing the dialog drops the rendered bitmaps.
    pdf.value?.let { pages -> Dialog(onDismissRequest = { pdf.value = null }) { Box(Modifier.fillMaxSize().background(bg)) { PdfPages(pages) } } }
}

/** Письмо целиком: заголовки (если есть), текст, цитата и вложения. */
@Composable
private fun MailMessageDialog(m: MailThreadMsg, headers: MailMsg?, onDismiss: () -> Unit, onAttachment: (MailAttachMeta) -> Unit) {
    Dialog(onDismissRequest = onDismiss) {
        Column(Modifier.clip(RoundedCornerShape(18.dp)).background(bg).verticalScroll(rememberScrollState()).padding(18.dp)) {
            if (headers != null) {
                Text("От: ${headers.from}", color = ink, fontSize = 13.sp)
                Text("Кому: ${headers.to}", color = ink, fontSize = 13.sp)
                Text("Тема: ${headers.subject}", color = ink, fontSize = 13.sp)
                Text("Дата: ${headers.date}", color = muted, fontSize = 12.sp)
            } else Text(m.from, color = ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.size(8.dp))
            Text(mailText(m.body, m.html), color = ink, fontSize = 15.sp)
            if (m.quote.isNotBlank()) Text(m.quote, color = muted, fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp))
            // The size is shown as whole kilobytes plus one: 2048 bytes show as 3 КБ and 0 bytes
            // as 1 КБ.
            m.attachments.forEach { a ->
                Text("📎 ${a.name} (${a.size / 1024 + 1} КБ)", color = accent, fontSize = 14.sp,
                    modifier = Modifier.padding(top = 8.dp).clickable { onAttachment(a) })
            }
            Text("Закрыть", color = accent, fontWeight = FontWeight.Bold, modifier = Modifier.align(Alignment.End).clickable(onClick = onDismiss).padding(top = 12.dp))
        }
    }
}

/** Вложение: PDF — страницами в предпросмотре, остальное — во внешнем приложении через FileProvider. */
private suspend fun openMailAttachment(context: android.content.Context, api: MailApi, m: MailThreadMsg, a: MailAttachMeta, pdf: MutableState<List<Bitmap>?>) {
    // Any failure, whether in the download, the render, the write or the open, ends in a long
    // toast with the exception message.
    runCatching {
        val (mime, bytes) = api.attachmentBytes(m.folder, m.id, a.idx)
        // A PDF is recognised by its MIME type or by a ".pdf" name in any letter case.
        val pages = if (mime == "application/pdf" || a.name.endsWith(".pdf", true)) renderPdfPages(context, bytes) else null
        if (pages != null) pdf.value = pages
        else {
            // File(a.name).name keeps only the last path part, so "dir/x.txt" becomes "x.txt", and
            // a blank result becomes "attachment". The file is written to the cache directory off
            // the main thread.
            val file = withContext(Dispatchers.IO) { File(context.cacheDir, File(a.name).name.ifBlank { "attachment" }).apply { writeBytes(bytes) } }
            sfOpenLocal(context, file)
        }
    }.onFailure { Toast.makeText(context, it.message ?: "Не удалось открыть вложение", Toast.LENGTH_LONG).show() }
}

/** Ключ, который для каждого элемента даёт null: LazyColumn берёт тогда ключ по умолчанию (по индексу). */
@Suppress("UNCHECKED_CAST")
private fun ((Int) -> Any?).noKey() = this as (Int) -> Any

/** Страницы PDF одна под другой. */
@Composable
internal fun PdfPages(pages: List<Bitmap>) {
    LazyColumn(Modifier.fillMaxSize()) {
        // Null keys fall back to the index here as well.
        items(pages.size, PdfItemKeyAt(NullItemKey, pages).noKey(), PdfItemContentTypeAt(NullItemKey, pages)) {
            with(PdfPageItemContent(pages)) { invoke(it) }
        }
    }
}

/** Новое письмо: кому (с подсказками из почтовых контактов), копия, скрытая копия, тема, текст, вложения. */
@Composable
private fun MailCompose(
    state: AppState, draft: MailDraft, to: MutableState<String>, subject: MutableState<String>, body: MutableState<String>, onClose: () -> Unit,
    onSend: (to: String, cc: String, bcc: String, replyTo: String, atts: List<Any?>) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Copy and blind-copy live only in this form and start empty each time it opens.
    val cc = remember { mutableStateOf("") }
    val bcc = remember { mutableStateOf("") }
    // Runs again only for a different draft, so recomposition does not overwrite the user's edits.
    LaunchedEffect(draft) { to.value = draft.to; subject.value = draft.subject; body.value = draft.body }
    val atts = remember { mutableStateOf<List<MailAttach>>(emptyList()) }
    val uploads = remember { mutableStateOf<List<MailUpload>>(emptyList()) }
    val contacts = remember { mutableStateOf<List<MailContact>>(emptyList()) }
    // Contacts load once; a failure leaves the hint list empty.
    LaunchedEffect(Unit) { runCatching { contacts.value = state.mail.contacts() } }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch { addComposeAttachment(context, state, uri, atts, uploads, body) }
    }
    Column(Modifier.fillMaxSize().background(bg).statusBarsPadding()) {
        MailTopBar("Новое письмо", onClose) {
            Text("📎", fontSize = 22.sp, modifier = Modifier.clickable { picker.launch("*/*") }.padding(8.dp))
            Text("Отправить", color = accent, fontWeight = FontWeight.Bold, modifier = Modifier.clickable {
                // Sending needs a recipient and no upload still running; uploads that failed do
                // not block it.
                if (to.value.isNotBlank() && uploads.value.none { it.error == null }) {
                    // For example, "a@x, b@y, " becomes "a@x, b@y", while cc and bcc go out as
                    // typed. A missing replyTo becomes an empty string, which mailSendDraft turns
                    // into null.
                    onClose(); onSend(to.value.trim().trimEnd(','), cc.value, bcc.value, draft.replyTo.orEmpty(), atts.value)
                }
            }.padding(8.dp))
        }
        MailField("Кому", to.value) { to.value = it }
        // Подсказки: контакты, подходящие к последнему адресу в поле «Кому».
        val last = to.value.substringAfterLast(',').trim().lowercase()
        // Matches contacts by email or name. A contact whose email already equals the typed part
        // is left out, so a finished address shows no hint.
        val hints = if (last.isEmpty()) emptyList() else contacts.value.filter { (last in it.email.lowercase() || last in it.name.lowercase()) && it.email.lowercase() != last }
        // Replaces the part after the last comma, so choosing "bob@y" turns "a@x, bo" into "a@x,
        // bob@y, ". A single partial address gives "bob@y, ".
        val addTo: (String) -> Unit = { e -> to.value = to.value.substringBeforeLast(',', "").let { if (it.isBlank()) "" else "$it, " } + e + ", " }
        // The hint list is capped at 160 dp in height.
        if (hints.isNotEmpty()) LazyColumn(Modifier.heightIn(max = 160.dp)) {
            items(hints.size, MailRecipientKeyFn(MailRecipientNoKey, hints).noKey(), MailRecipientTypeFn(MailRecipientNoKey, hints)) {
                MailRecipientContent(hints) { c -> MailRecipientAddAction(addTo, c)() }.invoke(this, it)
            }
        }
        MailField("Копия", cc.value) { cc.value = it }
        MailField("Скрытая копия", bcc.value) { bcc.value = it }
        MailField("Тема", subject.value) { subject.value = it }
        // Tapping an attachment removes it from the list.
        atts.value.forEach { a -> Text("📎 ${a.name}  ✕", color = accent, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 16.dp, vertical = 2.dp).clickable { atts.value = atts.value - a }) }
        // A progress value of 0.42 shows as 42%. Only failed rows can be tapped away.
        uploads.value.forEach { u ->
            Text("⤒ ${u.name}: " + (u.error ?: "${(u.progress * 100).toInt()}%"), color = if (u.error != null) badgeRed else muted, fontSize = 13.sp,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 2.dp).clickable { if (u.error != null) uploads.value = uploads.value - u })
        }
        Box(Modifier.weight(1f)) { MailField("Текст письма", body.value, singleLine = false) { body.value = it } }
    }
}

/**
 * Вложение нового письма по размеру: до 5 МБ — байтами (base64), до 40 МБ — ссылкой на загрузку,
 * больше — ссылкой из «Файлов» в тексте письма.
 */
internal suspend fun addComposeAttachment(
    context: android.content.Context, app: AppState, uri: Uri, atts: MutableState<List<MailAttach>>,
    uploads: MutableState<List<MailUpload>>, body: MutableState<String>,
) {
    val resolver = context.contentResolver
    // The nanosecond clock supplies the id that links this file's upload row to later progress and
    // result updates.
    val id = System.nanoTime()
    val name = mailFileName(resolver, uri)
    // A file that cannot be copied shows a toast and adds nothing.
    val tmp = withContext(Dispatchers.IO) { createAttachmentFile(context, id, name, resolver, uri) }
        ?: return Toast.makeText(context, "Не удалось прочитать файл", Toast.LENGTH_LONG).show()
    val mime = resolver.getType(uri) ?: "application/octet-stream"
    val sz = tmp.length()
    // Files up to 5 MiB (5 242 880 bytes) are attached whole, and the temporary copy is deleted at
    // once.
    if (sz <= 5L * 1024 * 1024) {
        atts.value = atts.value + withContext(Dispatchers.IO) { buildMailAttach(name, mime, tmp) }
        tmp.delete(); return
    }
    // Files above 40 MiB need a non-blank "sf_token" in the chat preferences. Without it, the copy
    // is deleted and a toast explains why.
    if (sz > 40L * 1024 * 1024 && app.chatPrefs.getStr("sf_token").isBlank()) {
        tmp.delete(); Toast.makeText(context, "Подключите «Файлы», чтобы прикреплять больше 40 МБ", Toast.LENGTH_LONG).show(); return
    }
    // The last flag of the upload row is true only for files above 40 MiB.
    uploads.value = uploads.value + MailUpload(id, name, 0f, sz > 40L * 1024 * 1024)
    runCatching {
        withContext(Dispatchers.IO) {
            // Files between 5 and 40 MiB are uploaded and attached by URL; a 12 MiB file takes
            // this path. Above 40 MiB, the share link is appended to the body after a blank line,
            // and trimStart keeps an empty body from starting with blank lines.
            if (sz <= 40L * 1024 * 1024) atts.value = atts.value + MailAttach(name, mime, "", uploadMailAttachUrl(app, tmp, mime))
            else shareMailAttachSeafile(app, tmp, name, id, uploads).let { link -> body.value = (body.value.trimEnd() + "\n\n📎 $name: $link").trimStart() }
        }
    }.onSuccess { uploads.value = uploads.value.filter { it.id != id } }
        .onFailure { e -> uploads.value = uploads.value.map { if (it.id == id) it.copy(error = e.message ?: "ошибка") else it } }
    // The temporary copy is removed whether or not the upload worked. A failed row stays, with its
    // error, until it is tapped away.
    tmp.delete()
}

/** Правила: письма, где поле содержит значение, переносятся в папку. */
@Composable
private fun MailRulesScreen(api: MailApi, rules: MutableState<List<MailRule>>, folders: MutableState<List<MailFolder>>, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val error = remember { mutableStateOf<String?>(null) }
    // New rules start on the "from" field, with "Junk" as the target folder.
    val field = remember { mutableStateOf("from") }
    val value = remember { mutableStateOf("") }
    val target = remember { mutableStateOf("Junk") }
    // Field keys sent to the server, each paired with its label.
    val fields = listOf("from" to "От", "subject" to "Тема")
    Column(Modifier.fillMaxSize().background(bg).statusBarsPadding()) {
        MailTopBar("Правила", onBack)
        ErrorNote(error.value.orEmpty())
        rules.value.forEach { r ->
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                // Unknown field keys and unknown folders show as their raw values.
                val f = fields.firstOrNull { it.first == r.field }?.second ?: r.field
                val t = folders.value.firstOrNull { it.imap == r.target }?.ru ?: r.target
                Text("$f содержит «${r.value}» → $t", color = ink, fontSize = 15.sp, modifier = Modifier.weight(1f))
                Text("✕", color = muted, fontSize = 18.sp, modifier = Modifier.clickable {
                    // Delete and reload run in this screen's scope, and errors go to this screen's
                    // own error line.
                    scope.launch { deleteMailRuleAndReload(api, r, scope, error, rules, folders) }
                }.padding(8.dp))
            }
        }
        Row(Modifier.padding(horizontal = 16.dp, vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            fields.forEach { (k, l) -> MailChip(l, field.value == k) { field.value = k } }
        }
        MailField("Содержит", value.value) { value.value = it }
        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            folders.value.forEach { f -> MailChip(f.ru, target.value == f.imap) { target.value = f.imap } }
        }
        Text("Добавить правило", color = accent, fontWeight = FontWeight.Bold, modifier = Modifier.padding(16.dp).clickable {
            val v = value.value.trim()
            // Every rule is added with the "move" action. A blank value adds nothing, and the
            // input clears only after addMailRuleAndReload returns.
            if (v.isNotEmpty()) scope.launch { addMailRuleAndReload(api, field.value, v, "move", target.value, error, scope, rules, folders); value.value = "" }
        })
    }
}
