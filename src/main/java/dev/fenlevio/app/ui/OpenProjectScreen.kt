package dev.fenlevio.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import dev.fenlevio.app.AppState
import dev.fenlevio.app.data.OpApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Приложение «Задачи» (OpenProject): вход, дерево проектов со стеком (Back — на уровень выше),
 * задачи открытого проекта и карточка задачи.
 */
@Composable
fun OpenProjectScreen(app: AppState, onAppChange: (String) -> Unit) = SuperAppHost(app, "openproject", onAppChange) { openSwitcher, _ ->
    val access by app.opAccess.collectAsState()
    if (access.isBlank()) {
        BackHandler(onBack = openSwitcher)
        OpLoginForm(app, openSwitcher)
        return@SuperAppHost
    }
    val api = remember(access) { OpApi(access) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val allProjects = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val stack = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val current = stack.value.lastOrNull()
    val query = remember { mutableStateOf("") }
    val tasks = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val types = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val typeHref = remember { mutableStateOf<String?>(null) }
    val detail = remember { mutableStateOf<JSONObject?>(null) }
    val loading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val newTask = remember { mutableStateOf(false) }
    val newProject = remember { mutableStateOf(false) }

    LaunchedEffect(api) {
        runOp(scope, loading, error) {
            loadOpProjects(api, allProjects)
            loadOpTypes(api, types)
            typeHref.value = types.value.firstOrNull()?.let { OpApi.href(it, "self") }
        }
    }
    LaunchedEffect(current) { tasks.value = emptyList() }
    // Задачи перечитываются при смене проекта и по возврату из карточки задачи.
    LaunchedEffect(current, detail.value == null) { if (current != null) runOp(scope, loading, error) { loadOpTasks(api, current, tasks) } }

    if (detail.value != null && current != null) {
        BackHandler { detail.value = null }
        OpTaskDetail(api, detail, OpApi.idOf(current)) { detail.value = null }
        return@SuperAppHost
    }
    val up = { stack.value = stack.value.dropLast(1) }
    BackHandler { if (current != null) up() else openSwitcher() }

    val children = allProjects.value.filter {
        OpApi.parentIdOf(it) == current?.let(OpApi::idOf) && it.optString("name").contains(query.value.trim(), ignoreCase = true)
    }
    Column(Modifier.fillMaxSize().background(bg).statusBarsPadding()) {
        Row(Modifier.fillMaxWidth().padding(start = 20.dp, end = 16.dp, top = 16.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            if (current != null) Text("‹", Modifier.clickable(onClick = up).padding(end = 12.dp), color = ink, fontSize = 32.sp)
            Text(current?.optString("name") ?: "Задачи", Modifier.weight(1f), color = ink, fontSize = 32.sp, fontWeight = FontWeight.Black, maxLines = 1, overflow = TextOverflow.Ellipsis)
            OpHeaderPlusButton(current, context, newTask, newProject)
            Spacer(Modifier.width(10.dp))
            CircleButton("☰", 44.dp, 18.sp, openSwitcher, openSwitcher)
        }
        Box(Modifier.padding(horizontal = 16.dp, vertical = 4.dp)) { EntryField("Поиск проектов", query.value, { query.value = it }) }
        error.value?.let { Text(it, color = accent, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 20.dp, vertical = 6.dp)) }
        LazyColumn(Modifier.fillMaxSize(), content = OpMainListContent(tasks.value, current, children, loading, error, detail, allProjects, scope, api, stack, query) { app.clearOpAuth() })
    }

    if (newProject.value) OpNameDialog(if (current == null) "Новый проект" else "Новый подпроект", "Название", { newProject.value = false }, { name ->
        newProject.value = false
        runOp(scope, loading, error) { createProjectAndReload(api, name, current, allProjects) }
    })
    if (newTask.value && current != null) OpNameDialog("Новая задача", "Тема", { newTask.value = false }, OpCreateTask(loading, error, api, current, newTask, scope, tasks, typeHref)) {
        Row(Modifier.horizontalScroll(rememberScrollState()).padding(bottom = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            types.value.forEach { t ->
                val h = OpApi.href(t, "self")
                val on = h == typeHref.value
                Text(t.optString("name"), Modifier.clip(RoundedCornerShape(20.dp)).background(if (on) accent else card).clickable { typeHref.value = h }
                    .padding(horizontal = 12.dp, vertical = 6.dp), color = if (on) Color.White else ink, fontSize = 13.sp)
            }
        }
    }
}

/** Вход: логин и пароль меняются на OAuth-токены OpenProject ([OpApi.login]), они хранятся в [AppState.setOpTokens]. */
@Composable
private fun OpLoginForm(app: AppState, openSwitcher: () -> Unit) {
    var login by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val err = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val submit = {
        if (!busy.value && login.isNotBlank() && password.isNotEmpty()) runOp(scope, busy, err) {
            val (access, refresh) = OpApi.login(login.trim(), password)
            app.setOpTokens(access, refresh)
        }
    }
    Column(Modifier.fillMaxSize().background(bg).statusBarsPadding().imePadding().padding(24.dp)) {
        Row { Spacer(Modifier.weight(1f)); CircleButton("☰", 44.dp, 18.sp, openSwitcher, openSwitcher) }
        Spacer(Modifier.weight(1f))
        Text("OpenProject", color = ink, fontSize = 32.sp, fontWeight = FontWeight.Black)
        Text("Войдите, чтобы открыть задачи", color = muted, fontSize = 14.sp, modifier = Modifier.padding(top = 4.dp, bottom = 24.dp))
        EntryField("Логин", login, { login = it })
        Spacer(Modifier.height(10.dp))
        EntryField("Пароль", password, { password = it }, secret = true, onDone = submit)
        err.value?.let { Text(it, color = accent, fontSize = 13.sp, modifier = Modifier.padding(top = 10.dp)) }
        EntryButton(if (busy.value) "Вход…" else "Войти", enabled = !busy.value, onClick = submit)
        Spacer(Modifier.weight(1f))
    }
}

/** Карточка задачи [wp]: статус, исполнитель, активность и новый комментарий. */
@Composable
private fun OpTaskDetail(api: OpApi, wp: MutableState<JSONObject?>, projectId: Int, onBack: () -> Unit) {
    val w = wp.value ?: return
    val wpId = OpApi.idOf(w)
    val scope = rememberCoroutineScope()
    val statuses = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val assignees = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val me = remember { mutableStateOf<String?>(null) }
    val activities = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val comment = remember { mutableStateOf("") }
    val replyTo = remember { mutableStateOf<Pair<String, String>?>(null) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val menu = remember { mutableStateOf("") }
    LaunchedEffect(wpId) {
        runOp(scope, busy, error) { statuses.value = loadStatuses(api); assignees.value = loadAssignees(api, projectId); me.value = selfHref(api) }
        reloadActivities(scope, api, wpId, activities)
    }
    // Правка задачи; при сбое (409 — её уже изменили) задача перечитывается с новой lockVersion.
    fun patch(block: suspend () -> JSONObject) {
        menu.value = ""
        runOp(scope, busy, error) {
            wp.value = runCatching { PatchBlockRunner(block)(scope) }.getOrElse { wp.value = api.workPackage(wpId); throw it }
            reloadActivities(scope, api, wpId, activities)
        }
    }

    Column(Modifier.fillMaxSize().background(bg).statusBarsPadding().imePadding()) {
        Row(Modifier.fillMaxWidth().padding(start = 12.dp, end = 16.dp, top = 16.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("‹", Modifier.clickable(onClick = onBack).padding(horizontal = 8.dp), color = ink, fontSize = 32.sp)
            Text(w.optString("subject"), Modifier.weight(1f), color = ink, fontSize = 22.sp, fontWeight = FontWeight.Black, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
            Text("#$wpId · ${opTitle(w, "type").orEmpty()}", color = muted, fontSize = 13.sp)
            OpPicker("Статус: ${opTitle(w, "status").orEmpty()}", menu, "status") {
                statuses.value.forEach { s -> FenlevioMenuItem(s.optString("name")) { patch { changeStatus(api, wpId, OpApi.href(s, "self").orEmpty(), wp) } } }
            }
            OpPicker("Исполнитель: ${opTitle(w, "assignee") ?: "—"}", menu, "assignee") {
                me.value?.let { href -> FenlevioMenuItem("Мне") { patch { assignTo(api, wpId, href, wp)!! } } }
                assignees.value.forEach { u -> FenlevioMenuItem(u.optString("name")) { patch { assignTo(api, wpId, OpApi.href(u, "self").orEmpty(), wp)!! } } }
                FenlevioMenuItem("Не назначен") { patch { assignTo(api, wpId, "", wp)!! } }
            }
            error.value?.let { Text(it, color = accent, fontSize = 13.sp, modifier = Modifier.padding(top = 10.dp)) }
            OpSectionLabel("Активность")
            activities.value.forEach { a ->
                val text = a.optJSONObject("comment")?.optString("raw").orEmpty()
                val who = opTitle(a, "user").orEmpty()
                // Нажатие на комментарий — ответ на него.
                Column(Modifier.fillMaxWidth().padding(vertical = 4.dp).clip(RoundedCornerShape(12.dp)).background(card)
                    .clickable(enabled = text.isNotBlank()) { replyTo.value = who to text }.padding(12.dp)) {
                    Text("$who · ${a.optString("createdAt").take(16).replace('T', ' ')}", color = muted, fontSize = 12.sp)
                    val details = a.optJSONArray("details")
                    for (i in 0 until (details?.length() ?: 0)) Text(details!!.getJSONObject(i).optString("raw"), color = ink, fontSize = 14.sp)
                    if (text.isNotBlank()) Text(text, color = ink, fontSize = 15.sp)
                }
            }
        }
        replyTo.value?.let { (who, _) ->
            Text("Ответ: $who  ✕", Modifier.clickable { replyTo.value = null }.padding(horizontal = 20.dp, vertical = 4.dp), color = muted, fontSize = 13.sp)
        }
        Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f)) { EntryField("Комментарий", comment.value, { comment.value = it }) }
            Spacer(Modifier.width(10.dp))
            Text("Отправить", Modifier.clip(RoundedCornerShape(12.dp)).background(accent)
                .clickable(enabled = !busy.value, onClick = OpSendComment(scope, busy, error, activities, replyTo, api, wpId, comment))
                .padding(14.dp), color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

/** Чип «[label] ▾» с меню [items]; [menu] хранит, какое меню открыто. */
@Composable
private fun OpPicker(label: String, menu: MutableState<String>, key: String, items: @Composable ColumnScope.() -> Unit) {
    Box(Modifier.padding(top = 10.dp)) {
        Text("$label ▾", Modifier.clip(RoundedCornerShape(20.dp)).background(card).clickable { menu.value = key }.padding(horizontal = 14.dp, vertical = 8.dp),
            color = ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        FenlevioMenu(menu.value == key, { menu.value = "" }, items)
    }
}

/** Диалог «создать»: одно поле [label] и необязательная часть [extra] над кнопкой. */
@Composable
private fun OpNameDialog(title: String, label: String, onDismiss: () -> Unit, onCreate: (String) -> Unit, extra: @Composable () -> Unit = {}) {
    var text by remember { mutableStateOf("") }
    Dialog(onDismissRequest = onDismiss) {
        Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(bg).padding(20.dp)) {
            Text(title, color = ink, fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(bottom = 12.dp))
            EntryField(label, text, { text = it })
            Spacer(Modifier.height(10.dp))
            extra()
            EntryButton("Создать", enabled = text.isNotBlank()) { onCreate(text.trim()) }
        }
    }
}

/** _links.[rel].title: имя статуса, типа, пользователя. */
private fun opTitle(o: JSONObject, rel: String): String? =
    o.optJSONObject("_links")?.optJSONObject(rel)?.optString("title")?.takeIf { it.isNotBlank() }

/** Запускает [block] в фоне (Dispatchers.IO): на время — [loading], сбой — его текст в [error]. */
internal fun runOp(scope: CoroutineScope, loading: MutableState<Boolean>, error: MutableState<String?>, block: suspend () -> Unit) {
    scope.launch {
        loading.value = true
        error.value = null
        runCatching { withContext(Dispatchers.IO, runBlock(block)) }.onFailure { error.value = it.message ?: "Ошибка" }
        loading.value = false
    }
}

/** Перечитывает активность задачи [wpId]; при сбое остаётся прежний список. */
internal fun reloadActivities(scope: CoroutineScope, api: OpApi, wpId: Int, activities: MutableState<List<JSONObject>>) {
    scope.launch { runCatching { activities.value = withContext(Dispatchers.IO, ActivitiesLoader(api, wpId)) } }
}

@Composable
internal fun OpSectionLabel(text: String) =
    Text(text, color = muted, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(start = 20.dp, top = 12.dp, bottom = 4.dp))

/** Строка проекта: имя, число подпроектов; нажатие открывает его. */
@Composable
internal fun OpProjectRow(p: JSONObject, sub: Int, onOpen: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp).clip(RoundedCornerShape(14.dp)).background(card).clickable(onClick = onOpen).padding(14.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Text(p.optString("name"), Modifier.weight(1f), color = ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        if (sub > 0) Text("подпроектов: $sub", color = muted, fontSize = 12.sp)
        Text("  ›", color = muted, fontSize = 18.sp)
    }
}

/** Строка задачи: тема, номер, тип, статус и исполнитель. */
@Composable
internal fun OpTaskRow(task: JSONObject, onTap: () -> Unit) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp).clip(RoundedCornerShape(14.dp)).background(card).clickable(onClick = onTap).padding(14.dp)) {
        Text(task.optString("subject"), color = ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        Text(listOfNotNull("#${OpApi.idOf(task)}", opTitle(task, "type"), opTitle(task, "status"), opTitle(task, "assignee")).joinToString(" · "), color = muted, fontSize = 12.sp)
    }
}

/** Список: подпись, проекты уровня [current], его задачи и выход из OpenProject. */
internal fun opMainListContent(
    tasks: List<JSONObject>, current: JSONObject?, children: List<JSONObject>, loading: MutableState<Boolean>, error: MutableState<String?>,
    detail: MutableState<JSONObject?>, allProjects: MutableState<List<JSONObject>>, scope: CoroutineScope, api: OpApi,
    stack: MutableState<List<JSONObject>>, query: MutableState<String>, onLogout: () -> Unit, list: LazyListScope,
) {
    list.item { OpProjectsLabel(current) }
    list.items(children.size, OpProjectItemKey({ "p" + OpApi.idOf(it as JSONObject) }, children), OpProjectItemContentType(OpProjectNoContentType, children)) {
        OpProjectItem(children, it, allProjects, stack, query)
    }
    if (current != null) list.item { OpSectionLabel(if (tasks.isEmpty()) "Задач пока нет" else "Задачи") }
    list.items(tasks.size, OpMainItemKey({ "t" + OpApi.idOf(it as JSONObject) }, tasks), OpMainContentType(OpMainNoContentType, tasks)) {
        OpMainItemContent(tasks, scope, api, detail, loading, error)(this, it)
    }
    list.item { OpLogoutItem(onLogout) }
}

/** «Создать» новой задачи: тема [subject] с типом [typeHref] уходит в проект [current], список перечитывается. */
internal fun opCreateTask(
    loading: MutableState<Boolean>, error: MutableState<String?>, api: OpApi, current: JSONObject, newTask: MutableState<Boolean>,
    scope: CoroutineScope, tasks: MutableState<List<JSONObject>>, typeHref: MutableState<String?>, subject: String,
) {
    newTask.value = false
    runOp(scope, loading, error) { createWorkPackageAndReload(api, current, subject, typeHref.value.orEmpty(), tasks) }
}

/** «Отправить»: комментарий (с цитатой, если это ответ) уходит в задачу [wpId]. */
internal fun opSendComment(
    scope: CoroutineScope, busy: MutableState<Boolean>, error: MutableState<String?>, activities: MutableState<List<JSONObject>>,
    replyTo: MutableState<Pair<String, String>?>, api: OpApi, wpId: Int, comment: MutableState<String>,
) {
    val text = comment.value.trim()
    if (text.isEmpty() || busy.value) return
    val body = replyTo.value?.let { (who, quote) -> "> $who: $quote\n\n$text" } ?: text
    scope.launch { submitComment(busy, error, api, wpId, body, comment, replyTo, scope, activities) }
}

/** Не подключён ни к одному экрану (см. OpSearchQueryChange): только принимает текст поля [query]. */
internal fun opSearchQueryChange(
    query: MutableState<String>, api: OpApi, page: Int, results: MutableState<List<JSONObject>>, scope: CoroutineScope, loading: MutableState<Boolean>,
    error: MutableState<String?>, onResult: (List<JSONObject>) -> Unit, selected: MutableState<Set<Int>>, text: String,
) {
    query.value = text
}
