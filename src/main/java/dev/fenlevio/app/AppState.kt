/*
 * AppState is one process-lived hub that owns the session, the API clients, the app-lock state,
 * the allowed-module set, the pending navigation requests, background mail sending and the
 * realtime connection. Each realtime event goes through the RealtimeClient callback, which first
 * applies any module change and then emits it into _events. The collector started in init passes
 * every event to handleEvent, which forwards it to callController and then updates group calls and
 * presence or shows notifications. A second loop in init removes group calls whose heartbeats have
 * stopped.
 */
package dev.fenlevio.app

import android.content.Context
import android.util.Log

import dev.fenlevio.app.call.CallController
import dev.fenlevio.app.data.ApiClient
import dev.fenlevio.app.data.AppMode
import dev.fenlevio.app.data.AuthApi
import dev.fenlevio.app.data.ChatPrefs
import dev.fenlevio.app.data.ChatsApi
import dev.fenlevio.app.data.MailApi
import dev.fenlevio.app.data.MailAttach
import dev.fenlevio.app.data.RealtimeClient
import dev.fenlevio.app.data.SecurityPrefs
import dev.fenlevio.app.data.SessionStore
import dev.fenlevio.app.data.UploadApi
import dev.fenlevio.app.notify.MailNotifications
import dev.fenlevio.app.notify.MessageNotifications
import dev.fenlevio.app.voice.AudioPlayback

import java.util.HashMap
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

import org.json.JSONObject

/** Общее состояние приложения: сессия + API + реалтайм + фоновое отслеживание сообщений. */
class AppState(context: Context) {
    /**
     * The application context is kept rather than the one passed in, so this long-lived object
     * does not hold on to an Activity.
     */
    private val appContext = context.applicationContext

    /** Живёт столько, сколько приложение (процесс). Для фоновой отправки почты и уведомлений. */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    val session = SessionStore(appContext)
    val api = ApiClient(session)
    val auth = AuthApi(api, session)
    val chats = ChatsApi(api)
    val uploads = UploadApi(session)
    val audio = AudioPlayback(appContext)
    val chatPrefs = ChatPrefs(appContext)

    val security = SecurityPrefs(appContext)
    /**
     * The app starts locked only if the lock was enabled when this object was built.
     */
    private val _locked = MutableStateFlow(security.isLockEnabled())
    val locked: StateFlow<Boolean> = _locked
    private val _mode = MutableStateFlow(AppMode.NORMAL)
    val mode: StateFlow<AppMode> = _mode

    /**
     * Zero means the app has not been marked as backgrounded since the last maybeRelock call.
     */
    @Volatile private var backgroundedAt = 0L
    private val relockGraceMs = 60_000L   // не перезапирать при кратком сворачивании/звонке

    /**
     * The mode is set before unlocking, so anything reacting to locked already sees the new mode.
     */
    fun markUnlocked(mode: AppMode = AppMode.NORMAL) { _mode.value = mode; _locked.value = false }
    fun markBackgrounded() { backgroundedAt = System.currentTimeMillis() }

    /**
     * Example: the app is backgrounded at t and maybeRelock runs at t+90s; 90s is more than the
     * 60s grace, so the app locks and the mode falls back to NORMAL. The reset to 0 means a second
     * call without a new markBackgrounded never locks.
     */
    fun maybeRelock() {
        if (security.isLockEnabled() && backgroundedAt > 0 && System.currentTimeMillis() - backgroundedAt > relockGraceMs) {
            _locked.value = true; _mode.value = AppMode.NORMAL
        }
        backgroundedAt = 0
    }
    fun getMyUserId(): String = session.user()?.optString("id") ?: ""
    val myUserId: String @JvmName("myUserId") get() = getMyUserId()
    fun openDirectChat(userId: String) {
        scope.launch {
            // Failures are dropped silently; on success the chat id is published for the UI to
            // open.
            runCatching { chats.createDirectChat(userId) }.onSuccess { c -> pendingOpenChatId.value = c.id }
        }
    }
    fun openUserByLogin(login: String) {
        scope.launch {
            // Only an exact, case-insensitive login match counts, so "Bob" finds "bob" but not
            // "bobby".
            val u = runCatching { chats.searchUsers(login).firstOrNull { it.login.equals(login, ignoreCase = true) } }.getOrNull()
            if (u != null) openDirectChat(u.id)
        }
    }
    // звонок: сначала получаем (или создаём) личный чат, без него — пустой chat_id
    fun callUser(userId: String, name: String) {
        scope.launch {
            val c = runCatching { chats.createDirectChat(userId) }.getOrNull()
            // The call starts even when creating the chat fails, and then gets an empty chat id.
            callController.startCall(userId, name, c?.id ?: "", false)
        }
    }


    fun getMyLogin(): String = session.user()?.optString("login") ?: ""
    val isAdmin: Boolean get() = getMyLogin() == "owner1" || getMyLogin() == "admin"

    private val _allowedModules = MutableStateFlow(parseModules(session.user()?.optString("modules")))
    val allowedModulesFlow: StateFlow<Set<String>> = _allowedModules
    fun getAllowedModules(): Set<String> = _allowedModules.value
    fun refreshModulesFromSession() { _allowedModules.value = parseModules(session.user()?.optString("modules")) }
    private fun applyModules(raw: String?) {
        _allowedModules.value = parseModules(raw)
        // The raw value is written back into the stored user, with JSON null for null, so
        // refreshModulesFromSession later rebuilds the same set.
        session.user()?.let { runCatching { it.put("modules", raw ?: JSONObject.NULL); session.setUser(it) } }
    }
    /**
     * Example: " chat, mail,," gives {"chat","mail"}. Null, blank or the literal "null" give an
     * empty set.
     */
    private fun parseModules(raw: String?): Set<String> =
        if (raw.isNullOrBlank() || raw == "null") emptySet()
        else raw.split(",").map { it.trim() }.filter { it.isNotBlank() }.toSet()

    // op-mail auth
    val opAccess = MutableStateFlow(chatPrefs.getStr("op_access"))
    /**
     * Both tokens are persisted, and only the access token is mirrored into opAccess.
     */
    fun setOpTokens(access: String, refresh: String) { chatPrefs.setStr("op_access", access); chatPrefs.setStr("op_refresh", refresh); opAccess.value = access }
    /**
     * op_token is cleared here as well, even though setOpTokens never writes it.
     */
    fun clearOpAuth() { chatPrefs.setStr("op_access", ""); chatPrefs.setStr("op_refresh", ""); chatPrefs.setStr("op_token", ""); opAccess.value = "" }

    // отправка шаринга из другого приложения (ждёт выбора чата)
    val pendingShare = MutableStateFlow<SharePayload?>(null)
    // запрос открыть чат по id
    val pendingOpenChatId = MutableStateFlow<String?>(null)
    // открыть экран-приложение по ключу
    val pendingOpenApp = MutableStateFlow<String?>(null)

    // отправка почты в фоне: экран — только индикатор + результат
    val mail = MailApi({ session.accessToken }, { api.refreshTokens() })
    /** Активная отправка (pop-up) / последний результат ошибки. null = ничего. */
    val mailSending = MutableStateFlow<MailSendState?>(null)

    /**
     * The state is set before the launch, so the UI can show the indicator straight away.
     */
    fun sendMailBg(to: String, subject: String, body: String, replyTo: String?, attachments: List<MailAttach>, cc: String = "", bcc: String = "") {
        mailSending.value = MailSendState(to, subject, body)
        Log.d("fenlevio.mail", "SEND to=$to reply_to=$replyTo atts=${attachments.size} bodyLen=${body.length}")
        scope.launch {
            runCatching { mail.send(to, subject, body, replyTo, attachments, cc, bcc) }
                .onSuccess { mailSending.value = null; Log.d("fenlevio.mail", "SEND ok") }
                .onFailure { e ->
                    Log.e("fenlevio.mail", "SEND failed", e)
                    // The error is added to the current state. If clearMailSending has already set
                    // it to null, it stays null.
                    mailSending.value = mailSending.value?.copy(error = true, detail = e.message ?: "неизвестная ошибка")
                    // на всякий случай — отдельное уведомление в шторке
                    runCatching { MailNotifications.showSendError(appContext, to, subject) }
                }
        }
    }
    fun clearMailSending() { mailSending.value = null }

    /** Приложение сейчас на экране. */
    @Volatile var isForeground: Boolean = false

    /** Открытый сейчас чат; пусто, если ни один не открыт. */
    @Volatile var openChatId: String = ""

    /** Кэш названий чатов (chat_id → title) для уведомлений. */
    private val chatTitles = ConcurrentHashMap<String, String>()
    /**
     * Titles are merged in, so later values overwrite earlier titles for the same chat id.
     */
    fun cacheChatTitles(map: Map<String, String>) { chatTitles.putAll(map) }

    /** Реалтайм-событие: звонки, групповые звонки, присутствие и уведомления о сообщениях/почте. */
    private fun handleEvent(ev: JSONObject) {
        // callController sees every event first, including group_call events, which return early
        // below.
        callController.onEvent(ev)
        // сервер шлёт chat_id (не chatId) И типизированное сообщение {message:{...}}
        val type = ev.optString("type")
        // групп-звонок: держим chat_id в list пока heartbeat-и приходят.
        // Плюс локальное авто-удаление через ~12с без heartbeat.
        if (type == "group_call") {
            val cid = ev.optString("chat_id")
            if (cid.isNotBlank()) {
                groupCallLastSeen[cid] = System.currentTimeMillis()
                // If started_at is missing, the current time is used. A heartbeat without it
                // therefore replaces the map entry every time.
                val startedAt = ev.optLong("started_at", System.currentTimeMillis())
                if (_activeGroupCalls.value[cid] != startedAt) {
                    _activeGroupCalls.value = _activeGroupCalls.value + (cid to startedAt)
                }
            }
            return
        }
        if (type == "presence") {
            val uid = ev.optString("user_id"); if (uid.isNotBlank()) {
                // в сеть — только явный online, любой другой статус → offline
                _online.value = if (ev.optString("status") == "online") _online.value + uid else _online.value - uid
            }
        }
        if (type == "new_message") {
            val m = ev.optJSONObject("message") ?: return
            val senderId = m.optString("sender_id"); val chatId = m.optString("chat_id")
            var text = m.optString("content"); val msgType = m.optString("type", "text")
            // Checks run from cheapest to most specific: own or system messages, then the chat
            // open on screen, then muted chats.
            if (senderId.isBlank() || senderId == getMyUserId() || msgType == "system") return // системное/своё — не уведомляем
            if (isForeground && openChatId == chatId) return                // юзер УЖЕ в открытом чате — не пичкаем
            if (chatPrefs.isMuted(chatId)) return                            // бесшумно
            val title = chatTitles[chatId] ?: "Новое сообщение"
            // [[attachment]] → человеческое превью (иначе шторка показывает сырой JSON как текст)
            if (text.startsWith("[[attachment]]")) text = if (text.contains("\"kind\":\"audio\"")) "🎤 Голосовое сообщение" else "📎 Вложение"
            MessageNotifications.show(appContext, title, text, chatId)
        }
        if (type == "new_mail") {
            val from = ev.optString("from"); val subject = ev.optString("subject")
            // A missing count is treated as one incoming mail.
            val count = ev.optInt("count", 1)
            runCatching { MailNotifications.showIncoming(appContext, count, from, subject) }
        }
    }

    // ===== Реалтайм =====
    private val _status = MutableStateFlow("offline")
    val status: StateFlow<String> = _status
    /** Онлайн-пользователи (userId) по событиям presence. */
    private val _online = MutableStateFlow<Set<String>>(emptySet())
    val online: StateFlow<Set<String>> = _online

    /**
     * With no replay, a buffer of 128 lets tryEmit from the realtime callback return without
     * suspending. If the collector falls behind and the buffer is full, tryEmit returns false and
     * the event is lost.
     */
    private val _events = MutableSharedFlow<JSONObject>(extraBufferCapacity = 128)
    val events: SharedFlow<JSONObject> = _events
    // группа: chat_id-ы, в которых сейчас идёт звонок. Приходят через WS как
    // type=group_call (бэк шлёт heartbeat).
    private val _activeGroupCalls = MutableStateFlow<Map<String, Long>>(emptyMap())
    val activeGroupCalls: StateFlow<Map<String, Long>> = _activeGroupCalls
    /**
     * A plain HashMap is read and written only by handleEvent and the cleanup loop, and both run
     * in scope on the main dispatcher.
     */
    private val groupCallLastSeen = HashMap<String, Long>()

    private val realtime = RealtimeClient(
        session = session,
        refresh = { api.refreshTokens() },
        onStatus = { _status.value = it },
        onEvent = { ev ->
            // мгновенное обновление доступа без перелогина: модули меняются на лету
            if (ev.optString("type") == "modules_updated") applyModules(if (ev.isNull("modules")) null else ev.optString("modules"))
            _events.tryEmit(ev)
        },
    )
    /**
     * This flag makes startRealtime do nothing after the first call until stopRealtime runs.
     */
    private var realtimeStarted = false

    /** 1-to-1 звонки. */
    val callController = CallController(appContext, { sendWs(it) }, { getMyUserId() })

    /**
     * Property initializers and init run from top to bottom, so this block has to stay after
     * _events, _online, _activeGroupCalls, groupCallLastSeen and callController.
     */
    init {
        // обрабатываем реалтайм-события всегда
        scope.launch {
            _events.collect { ev -> handleEvent(ev) }
        }
        // удаляем group_call-и без heartbeat дольше 12с
        scope.launch {
            while (true) {
                delay(4_000)
                val now = System.currentTimeMillis()
                // Example: the last heartbeat arrives at 0 and checks run every 4s; at 16s the gap
                // is more than 12s, so the call is dropped. Removal happens 12 to 16 seconds after
                // the last heartbeat.
                val expired = groupCallLastSeen.filter { now - it.value > 12_000 }.keys
                if (expired.isNotEmpty()) {
                    expired.forEach { groupCallLastSeen.remove(it) }
                    _activeGroupCalls.value = _activeGroupCalls.value - expired
                }
            }
        }
    }

    fun startRealtime() {
        if (realtimeStarted) return
        realtimeStarted = true
        realtime.connect()
    }
    fun stopRealtime() {
        // Resetting the flag lets a later startRealtime connect again.
        realtimeStarted = false
        realtime.close()
    }
    /**
     * The Boolean from realtime.send is returned unchanged. callController also sends through this
     * method.
     */
    fun sendWs(payload: JSONObject): Boolean = realtime.send(payload)
}
