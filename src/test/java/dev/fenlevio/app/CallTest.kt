/*
 * Runs the app's call flow against the stub server: the app is logged in as Anna, and a second
 * stub user acts as Boris through REST calls and WebSockets. session logs in, makes the chat,
 * opens Boris's realtime socket, launches the activity and dismisses the «Позже» dialog, then runs
 * the test body. Its cleanup runs even when the body fails: it hangs up if needed, closes every
 * socket and advances the looper until the phase is IDLE. Results are read from three places:
 * Boris's events in heard, his media-room lists in roomLists, and the controller's state and
 * participants flows together with the text shown on screen.
 */
package dev.fenlevio.app

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import dev.fenlevio.app.call.ScreenShareService
import org.junit.Assert.assertTrue
import android.os.Looper
import java.time.Duration
import dev.fenlevio.app.data.ChatSummary
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import dev.fenlevio.app.call.CallPhase
import dev.fenlevio.stub.StubServer
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Calls between Anna (the app) and Boris (driven through the stub): 1:1 calls, the incoming notification and the phase rules. */
@RunWith(RobolectricTestRunner::class)
class CallTest {
    @get:Rule val rule = appComposeRule()
    /**
     * All login, chat and call actions below go through this one state object; calls is its
     * controller.
     */
    private val state = FenlevioApp.state()
    private val calls = state.callController
    private val boris = StubUser("boris")
    /** Boris's realtime events. */
    private val heard = CopyOnWriteArrayList<JSONObject>()
    /** The participant lists Boris's media room sends him. */
    private val roomLists = CopyOnWriteArrayList<List<String>>()
    /**
     * Index 0 is always Boris's realtime socket from session, because it is added before any
     * media-room socket from borisJoins; borisSends depends on that order.
     */
    private val sockets = ArrayList<WebSocket>()
    /**
     * Set inside session, so the tests' onActivity calls work only inside a session body.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>

    /**
     * Matches whole texts only, so "Вы, Борис Иванов" does not match the muted form "Вы 🔇, Борис
     * Иванов".
     */
    private fun has(t: String) = rule.onAllNodesWithText(t).fetchSemanticsNodes().isNotEmpty()
    /**
     * Settles Compose before each check, so cond sees state after pending recompositions; times
     * out after 10 s.
     */
    private fun until(cond: () -> Boolean) = rule.waitUntil(10_000) { rule.waitForIdle(); cond() }
    private fun tap(t: String) {
        until { has(t) }
        val n = rule.onAllNodesWithText(t)[0]
        // Uses the first node when several match, and uses the semantic OnClick action when the
        // node has one instead of an injected click.
        if (SemanticsActions.OnClick in n.fetchSemanticsNode().config) n.performSemanticsAction(SemanticsActions.OnClick) else n.performClick()
    }
    /**
     * Returns the newest event of that type or null; older events stay in heard until it is
     * cleared, as ring does.
     */
    private fun event(type: String) = heard.lastOrNull { it.optString("type") == type }
    private fun borisSends(type: String, vararg kv: Pair<String, String>) =
        sockets[0].send(JSONObject().put("type", type).apply { kv.forEach { (k, v) -> put(k, v) } }.toString())

    /** Boris joins the call's media room with a token from the stub. */
    private fun borisJoins(room: String) {
        // The stub's answer gives the room's url and an access token, and the token is passed as a
        // query parameter on connect.
        val t = JSONObject(boris.call("POST", "/api/v2/calls/token", JSONObject().put("room", room).put("identity", boris.id)))
        sockets += OkHttpClient().newWebSocket(Request.Builder().url(t.getString("url") + "?access_token=" + t.getString("token")).build(),
            object : WebSocketListener() {
                override fun onMessage(webSocket: WebSocket, text: String) {
                    val list = JSONObject(text).getJSONArray("participants")
                    // Each message must carry a participants array; lists are kept in arrival
                    // order, so last() is the room's newest view.
                    roomLists += List(list.length()) { list.getJSONObject(it).getString("identity") }
                }
            })
    }

    /** Advances the app's clock (its delays run on the main looper). */
    private fun after(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /** Anna logged in, Boris online, the app started on the chat [chat] makes ([open]: with it open); runs [body], then hangs up. */
    private fun session(open: Boolean = true, chat: () -> ChatSummary = { runBlocking { state.chats.createDirectChat(boris.id) } }, body: (chatId: String) -> Unit) {
        runBlocking { state.auth.login("anna", "anna-pass") }
        state.refreshModulesFromSession()
        val c = chat()
        // Boris also creates a p2p chat with Anna, before the app starts.
        boris.call("POST", "/api/v2/chats", JSONObject().put("type", "p2p").put("member_ids", JSONArray().put(state.myUserId)))
        sockets += boris.socket { heard += JSONObject(it) }
        // Set before launch, so the app opens this chat as it starts.
        if (open) state.pendingOpenChatId.value = c.id
        ActivityScenario.launch(MainActivity::class.java).use {
            scenario = it
            until { state.status.value == "online" && boris.id in state.online.value }
            val later = hasText("Позже") and hasAnyAncestor(isDialog())
            // The «Позже» dialog is expected on every launch; if it never appears, until times out
            // and the test fails.
            until { rule.onAllNodes(later).fetchSemanticsNodes().isNotEmpty() }
            rule.onNode(later).performClick()
            try { body(c.id) } finally {
                if (calls.state.value.phase != CallPhase.IDLE) calls.hangup()
                sockets.forEach { s -> s.close(1000, null) }
                // Two seconds of looper time let the delayed ENDED-to-IDLE step run, as endsWith
                // also relies on.
                after(2)
                until { calls.state.value.phase == CallPhase.IDLE }
            }
        }
    }
    /**
     * A session with a new direct chat that is already open.
     */
    private fun inChat(body: (chatId: String) -> Unit) = session(body = body)

    @Test fun callFromTheProfileSheetRingsConnectsMutesAndEndsForBoth() = inChat { chatId ->
        // заголовок личного чата открывает профиль собеседника, «Звонок» звонит ему
        tap("Борис Иванов")
        tap("Звонок")
        until { event("incoming_call") != null && has("Вызов…") }
        val ring = event("incoming_call")!!
        // The invite must carry Anna's id, her display name and this chat's id.
        assertEquals(listOf(state.myUserId, "Анна Смирнова", chatId), listOf(ring.getString("from"), ring.getString("from_name"), ring.getString("chat_id")))
        // Boris accepts with this id, so the controller must already hold it.
        until { calls.state.value.callId == ring.getString("call_id") }
        borisSends("call_accept", "call_id" to ring.getString("call_id"), "target_user_id" to state.myUserId)
        // The media room is named by the chat id.
        borisJoins(chatId)
        until { calls.state.value.phase == CallPhase.CONNECTED && calls.participants.value.size == 2 }
        assertEquals(setOf(state.myUserId, boris.id), calls.participants.value.map { it.identity }.toSet())
        until { has("Вы, Борис Иванов") }
        tap("Микрофон")
        until { calls.state.value.muted && has("Вы 🔇, Борис Иванов") }
        tap("Микрофон")
        until { !calls.state.value.muted && has("Вы, Борис Иванов") }
        // демонстрация экрана: системный запрос захвата; согласие публикует экран и поднимает сервис
        tap("Экран")
        // Answers the capture request the app started for a result, with RESULT_OK and an Intent.
        scenario.onActivity { a ->
            shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent("capture"))
        }
        until { calls.state.value.screenSharing && calls.participants.value.any { it.isLocal && it.sharingScreen } }
        val app = RuntimeEnvironment.getApplication()
        // generateSequence takes started services until none remain, so this also uses them up for
        // later checks.
        assertTrue(generateSequence { shadowOf(app).nextStartedService }.any { it.component?.className == ScreenShareService::class.java.name })
        tap("Экран")
        until { !calls.state.value.screenSharing && calls.participants.value.none { it.sharingScreen } }
        tap("Завершить")
        // Борис получает call_end, и в медиа-комнате остаётся он один
        until { event("call_end") != null && roomLists.last() == listOf(boris.id) && calls.state.value.phase == CallPhase.IDLE && !has("Завершить") }
    }

    @Test fun incomingCallPostsItsNotificationAndItsAcceptActionConnects() = inChat { chatId ->
        borisSends("call_invite", "user_id" to state.myUserId, "chat_id" to chatId)
        until { calls.state.value.phase == CallPhase.INCOMING && has("Входящий звонок") }
        val nm = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java))
        // single fails unless exactly one notification has Boris's name as its title.
        val n = nm.allNotifications.single { it.extras.getString("android.title") == "Борис Иванов" }
        assertEquals(listOf("Отклонить", "Принять"), n.actions.map { it.title.toString() })
        // Index 1 is «Принять», per the order checked above.
        n.actions[1].actionIntent.send()
        until { event("call_accept") != null && calls.state.value.phase != CallPhase.INCOMING }
        borisJoins(chatId)
        until { calls.state.value.phase == CallPhase.CONNECTED && calls.participants.value.size == 2 }
        // Once connected, no notification with both call actions remains for Boris.
        assertEquals(0, nm.allNotifications.count { it.extras.getString("android.title") == "Борис Иванов" && it.actions?.size == 2 })
    }

    /** Anna calls Boris (the controller alone) and waits for his ring; returns its call id. */
    private fun ring(chatId: String): String {
        // Cleared so event finds only this call's ring, not an earlier one.
        heard.clear()
        calls.startCall(boris.id, "Борис Иванов", chatId)
        until { event("incoming_call") != null && calls.state.value.callId.isNotBlank() }
        return event("incoming_call")!!.getString("call_id")
    }
    private fun endsWith(note: String) {
        // Waits for ENDED with this exact note on screen, then two looper seconds for the return
        // to IDLE.
        until { calls.state.value.phase == CallPhase.ENDED && calls.state.value.note == note && has(note) }
        after(2)
        until { calls.state.value.phase == CallPhase.IDLE }
    }

    @Test fun rejectEndFromTheOtherSideAndWatchdogEndTheCall() = inChat { chatId ->
        // отказ Бориса, пока у Анны идёт вызов
        borisSends("call_reject", "call_id" to ring(chatId), "target_user_id" to state.myUserId)
        endsWith("Вызов отклонён")
        // Борис принял, но в комнату так и не вошёл: через 35 с звонок завершается
        var id = ring(chatId)
        borisSends("call_accept", "call_id" to id, "target_user_id" to state.myUserId)
        until { calls.state.value.phase == CallPhase.CONNECTED }
        // One 36-second step crosses the 35-second limit at once.
        after(36)
        endsWith("Связь не установлена")
        // Борис в комнате, затем кладёт трубку
        id = ring(chatId)
        borisSends("call_accept", "call_id" to id, "target_user_id" to state.myUserId)
        borisJoins(chatId)
        until { calls.state.value.phase == CallPhase.CONNECTED && calls.participants.value.size == 2 }
        borisSends("call_end", "call_id" to id, "target_user_id" to state.myUserId)
        endsWith("Звонок завершён")
        // входящий звонок, отклонённый Анной на экране звонка: Борису уходит call_reject
        heard.clear()
        borisSends("call_invite", "user_id" to state.myUserId, "chat_id" to chatId)
        tap("Отклонить")
        until { event("call_reject") != null && calls.state.value.phase == CallPhase.IDLE }
        // принятый и тут же завершённый Анной звонок: токен приходит уже после конца, комната не подключается
        borisSends("call_invite", "user_id" to state.myUserId, "chat_id" to chatId)
        until { calls.state.value.phase == CallPhase.INCOMING }
        // Both calls run in one main-thread block, so nothing runs between accept and hangup.
        scenario.onActivity { calls.accept(); calls.hangup() }
        // Checks about 2 s of real time, ten times, that no media connection has appeared.
        repeat(10) { Thread.sleep(200); rule.waitForIdle(); assertEquals(null, calls.liveKit) }
    }

    @Test fun groupCallMarksTheChatListWhileHeartbeatsComeAndIsJoinedFromItsChat() {
        val tag = System.nanoTime().toString().takeLast(6)
        lateinit var group: ChatSummary
        // open = false keeps the chat list on screen; the group is kept for the later steps.
        session(open = false, chat = { runBlocking { state.chats.createGroup("Созвон $tag", listOf(boris.id)) }.also { group = it } }) { chatId ->
            // Борис ведёт групповой звонок: его heartbeat-ы отмечают чат в списке, без них метка уходит
            fun beat() = borisSends("group_call", "chat_id" to chatId, "started_at" to System.currentTimeMillis().toString(), "action" to "ping")
            beat()
            // The row must show the group's title and, anywhere in its text, «Идёт звонок».
            val mark = hasText("Созвон $tag") and hasText("Идёт звонок", substring = true)
            until { rule.onAllNodes(mark).fetchSemanticsNodes().isNotEmpty() }
            // метка живёт 12 с по настоящим часам от последнего heartbeat-а, проверка — раз в 4 с по часам петли
            Thread.sleep(12_500)
            // 12.5 s of real time passes the 12-second life of the mark, and 5 looper seconds pass
            // one 4-second check, so the mark must be gone.
            after(5)
            until { rule.onAllNodes(mark).fetchSemanticsNodes().isEmpty() }
            // Анна входит в звонок из чата группы; пока она в нём, каждые 5 с уходит heartbeat
            state.pendingOpenChatId.value = chatId
            tap("📞")
            until { calls.state.value.phase == CallPhase.CONNECTED && calls.state.value.isGroup }
            borisJoins(chatId)
            until { calls.participants.value.size == 2 && has("Вы, Борис Иванов") }
            // Counts only group_call heartbeats from Anna, not Boris's own pings.
            val beats = { heard.count { it.optString("type") == "group_call" && it.optString("from") == state.myUserId } }
            until { beats() >= 1 }
            val before = beats()
            // Six looper seconds are more than the 5-second interval, so at least one more
            // heartbeat must arrive.
            after(6)
            until { beats() > before }
            tap("Завершить")
            until { calls.state.value.phase == CallPhase.IDLE }
        }
    }

    /**
     * Starts the stub once before the class; startOnce suggests later classes reuse it.
     */
    companion object {
        @JvmStatic @BeforeClass fun stub() { StubServer.startOnce() }
    }
}
