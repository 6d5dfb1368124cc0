/*
 * Drives the app under Robolectric against the stub server and checks notifications, deep links
 * and the realtime socket. Each test logs a user in through the shared app state and runs
 * MainActivity, moving it to the background when needed. Other stub users then post messages or
 * mail over the HTTP API. Notifications are read from the shadow NotificationManager by channel id
 * and by the chat id inside their content intent, after the main looper has run the app's socket
 * handling. Intents saved in PendingIntents are relaunched in new ActivityScenarios to see where a
 * tap leads. The @After hook stops realtime so no socket carries over into the next test.
 */
package dev.fenlevio.app

import android.app.Notification
import android.app.NotificationManager
import android.app.RemoteInput
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.provider.ContactsContract
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.performClick
import androidx.core.app.NotificationCompat
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import dev.fenlevio.app.account.FenlevioContacts
import dev.fenlevio.app.notify.MessageNotifications
import dev.fenlevio.app.service.RealtimeService
import dev.fenlevio.stub.DeviceContacts
import dev.fenlevio.stub.StubServer
import java.time.Duration
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Message and mail notifications, fenlevio:// links and the contact card, the realtime service with its token refresh. */
@RunWith(RobolectricTestRunner::class)
// своя песочница Robolectric (пакет без классов): в общей, после всего набора тестов, экран здесь не становился idle
@Config(qualifiers = "w400dp-h1000dp")
class NotifyLinksTest {
    @get:Rule val rule = appComposeRule()
    private val state = FenlevioApp.state()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each read wraps the current NotificationManager in its shadow instead of
     * keeping one captured at construction.
     */
    private val nm get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    /**
     * The last seven digits of nanoTime make logins and message texts unique for this test
     * instance, so leftovers on the long-lived stub server never match a wait or an assertion.
     */
    private val n = System.nanoTime().toString().takeLast(7)

    /**
     * Polls for up to 15 s: with gone = false until at least one node carries the text, with gone
     * = true until none does, because the emptiness check is compared against gone.
     */
    private fun waitFor(text: String, gone: Boolean = false) =
        rule.waitUntil(15_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() != gone }
    /**
     * When several nodes carry the text, the first one is clicked.
     */
    private fun tap(text: String) { waitFor(text); rule.onAllNodes(hasText(text))[0].performClick() }
    /**
     * Only a "Позже" inside a dialog is clicked, so a node with the same text elsewhere on screen
     * is never hit.
     */
    private fun later() { waitFor("Позже"); rule.onNode(hasText("Позже") and hasAnyAncestor(isDialog())).performClick() }

    /** A new user with no chats but the direct chats they open with [others]; logged in in the app. */
    private fun freshUser(vararg others: StubUser): Pair<StubUser, List<String>> {
        // login at 67 uses the password "$login-pass", so this user must be created with that
        // password.
        val login = "n$n"
        val me = newStubUser(login, displayName = "Нина $n")
        // Creates one p2p chat per entry of others, in order, so chats[i] is the chat with
        // others[i]; the chats exist on the server before the app logs in and loads its list.
        val chats = others.map { JSONObject(me.call("POST", "/api/v2/chats", JSONObject().put("type", "p2p").put("member_ids", JSONArray().put(it.id)))).getString("id") }
        runBlocking { state.auth.login(login, "$login-pass") }
        return me to chats
    }
    private fun contents(user: StubUser, chatId: String) =
        JSONArray(user.call("GET", "/api/v2/chats/$chatId/messages")).let { a -> List(a.length()) { a.getJSONObject(it).getString("content") } }
    private fun post(user: StubUser, chatId: String, text: String, type: String = "text") =
        user.call("POST", "/api/v2/chats/$chatId/messages", JSONObject().put("content", text).put("type", type))
    /** The message notification of [chatId]; the main looper, on which the app handles its socket's events, runs first. */
    private fun messageNotification(chatId: String): Notification? =
        shadowOf(Looper.getMainLooper()).idle().let { nm.allNotifications }.firstOrNull { it.channelId == "fenlevio_messages" && it.contentIntent?.let { pi -> shadowOf(pi).savedIntent.getStringExtra("open_chat_id") } == chatId }
    /**
     * The newest message of the notification's MessagingStyle; the !! fails the test if the
     * notification carries no such style.
     */
    private fun lastText(n: Notification) = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(n)!!.messages.last()

    /**
     * The realtime connection belongs to the shared state, so without this a socket from one test
     * would still deliver events in the next.
     */
    @After fun closeSocket() = state.stopRealtime()

    /**
     * Background notification, inline reply posted to the server, the notification removed, and a
     * refused reply whose notification stays; then the saved content intent opens the chat.
     */
    @Test fun aMessageInTheBackgroundNotifiesItsInlineReplyIsPostedAndItsTapOpensTheChat() {
        val boris = StubUser("boris")
        val anna = StubUser("anna")
        val (_, chats) = freshUser(boris, anna)
        val tap: Intent
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            later()
            waitFor("Борис Иванов")   // the chat list has given the notifications their titles
            // Going to the background only after "online" ensures the post at 91 reaches the app
            // as a socket event.
            rule.waitUntil(10_000) { state.status.value == "online" }
            scenario.moveToState(Lifecycle.State.CREATED)   // the app goes to the background
            post(boris, chats[0], "Привет $n")
            rule.waitUntil(10_000) { messageNotification(chats[0]) != null }
            val notification = messageNotification(chats[0])!!
            assertEquals("Привет $n", lastText(notification).text)
            assertEquals("Борис Иванов", lastText(notification).person!!.name)

            // single() also checks that the reply is the notification's only action.
            val reply = notification.actions.single()
            // Builds the result intent the system would fill from the reply field, under the key
            // the app reads.
            val answer = Intent().also { RemoteInput.addResultsToIntent(reply.remoteInputs, it, Bundle().apply { putCharSequence(MessageNotifications.KEY_REPLY, "Ответ $n") }) }
            reply.actionIntent.send(app, 0, answer)
            // The main looper is idled on each poll so the app's reply handling can run; success
            // is checked on the server, from the other member's side.
            rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); "Ответ $n" in contents(boris, chats[0]) }
            rule.waitUntil(10_000) { messageNotification(chats[0]) == null }
            // Kept outside the scenario so it can be relaunched once this activity is closed.
            tap = shadowOf(notification.contentIntent).savedIntent
            // a reply the server refuses (the chat is gone by then) keeps its notification
            post(anna, chats[1], "Вопрос $n")
            rule.waitUntil(10_000) { messageNotification(chats[1]) != null }
            // The chat is deleted before the reply is sent, so the server refuses the reply.
            anna.call("DELETE", "/api/v2/chats/${chats[1]}")
            val refused = messageNotification(chats[1])!!.actions.single()
            refused.actionIntent.send(app, 0, Intent().also { RemoteInput.addResultsToIntent(refused.remoteInputs, it, Bundle().apply { putCharSequence(MessageNotifications.KEY_REPLY, "Поздно $n") }) })
            // There is no state change to wait for, so the looper is idled and the test sleeps 1.5
            // s to give the refused request time to finish.
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(1_500)
            assertNotNull(messageNotification(chats[1]))
        }
        ActivityScenario.launch<MainActivity>(tap).use {
            waitFor("Ответ $n")   // the conversation is open
            waitFor("Чаты", gone = true)
        }
    }

    /**
     * Messages in the open chat, the user's own message, a system-type message and a message in a
     * muted chat must raise no notification; only the last chat's message does.
     */
    @Test fun noNotificationForOwnSystemMutedOrTheOpenChatInTheForeground() {
        val boris = StubUser("boris"); val vera = StubUser("vera"); val gleb = StubUser("gleb")
        val (me, chats) = freshUser(boris, vera, gleb)
        val (withBoris, withVera, withGleb) = chats
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            later()
            waitFor("Глеб Орлов")
            rule.waitUntil(10_000) { state.status.value == "online" }
            // The activity stays in the foreground here, with this chat open, when the first
            // message arrives.
            tap("Борис Иванов")
            waitFor("Чаты", gone = true)
            post(boris, withBoris, "в открытый чат")
            post(me, withVera, "своё")
            post(vera, withVera, "системное", type = "system")
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            waitFor("Чаты")
            // Muted only after the chat has been left, so the first message was tested as "open
            // chat" and this one as "muted chat".
            state.chatPrefs.toggleMute(withBoris)
            post(boris, withBoris, "в заглушённый чат")
            post(gleb, withGleb, "Глеб $n")   // it comes last, so once it is notified every event before it was handled
            rule.waitUntil(10_000) { messageNotification(withGleb) != null }
            // Comparing the filtered list reports every unexpected notification at once instead of
            // stopping at the first one.
            assertEquals(listOf(withGleb), listOf(withBoris, withVera, withGleb).filter { messageNotification(it) != null })
        }
    }

    @Test fun newMailNotifiesAndItsTapOpensMail() {
        runBlocking { state.auth.login("anna", "anna-pass") }
        // No activity is running: realtime is started directly on the state so the mail event
        // reaches the app in the background.
        state.startRealtime()
        rule.waitUntil(10_000) { state.status.value == "online" }
        mail(StubUser("boris").token, "POST", "send", JSONObject().put("to", "anna@example.org").put("subject", "Счёт $n").put("body", "—"))
        // Mail notifications are told apart from message ones only by their channel id
        // "fenlevio_mail".
        rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); nm.allNotifications.any { it.channelId == "fenlevio_mail" } }
        val mail = nm.allNotifications.first { it.channelId == "fenlevio_mail" }
        // The mail subject is what the notification shows as its text.
        assertEquals("Счёт $n", mail.extras.getString(Notification.EXTRA_TEXT))
        ActivityScenario.launch<MainActivity>(shadowOf(mail.contentIntent).savedIntent).use {
            later()
            waitFor("Входящие")
        }
    }

    @Test fun aUserLinkAndAContactCardOpenTheDirectChat() {
        val vera = StubUser("vera")
        // A user with no chats, so the chat found at 169 can only have come from the contact card.
        freshUser()
        val phone = DeviceContacts.register()
        val row = phone.insert(ContactsContract.Data.CONTENT_URI, ContentValues().apply { put("mimetype", FenlevioContacts.MIME); put("data1", "vera") })
        ActivityScenario.launch<MainActivity>(Intent(Intent.ACTION_VIEW, Uri.parse("fenlevio://user/boris"), app, MainActivity::class.java)).use {
            later()
            waitFor("Борис Иванов")
            waitFor("Чаты", gone = true)
        }
        // Opens the row as a contacts app would: ACTION_VIEW with the row URI and the app's MIME
        // type.
        ActivityScenario.launch<MainActivity>(Intent(Intent.ACTION_VIEW).setClass(app, MainActivity::class.java).setDataAndType(row, FenlevioContacts.MIME)).use {
            waitFor("Вера Павлова")
            waitFor("Чаты", gone = true)
        }
        assertTrue(runBlocking { state.chats.getChats() }.any { vera.id in it.memberIds })
    }

    /**
     * The first part runs RealtimeService with a rejected access token and waits for the refresh;
     * the second checks that close() during a connect suppresses that socket's "online".
     */
    @Test fun theServiceKeepsTheSocketAndA401AtUpgradeRefreshesTheToken() {
        freshUser()
        // an access token the server no longer knows, with an `exp` the app still takes as valid
        val enc = Base64.getUrlEncoder().withoutPadding()
        // A JWT-shaped string: a header of "{}", a payload whose exp is the current epoch seconds
        // plus 3600 (one hour ahead), and the signature "x".
        val stale = enc.encodeToString("{}".toByteArray()) + "." +
            enc.encodeToString(JSONObject().put("exp", System.currentTimeMillis() / 1000 + 3600).toString().toByteArray()) + ".x"
        // The refresh token stays valid, so the app can get a new access token after the 401.
        state.session.setTokens(stale, state.session.refreshToken)
        ActivityScenario.launch(MainActivity::class.java).use {
            // Robolectric only records the started service; the test builds and starts it itself
            // from the recorded intent.
            rule.waitUntil(10_000) { shadowOf(app).peekNextStartedService() != null }
            val started = shadowOf(app).nextStartedService
            assertEquals(RealtimeService::class.java.name, started.component!!.className)
            val service = Robolectric.buildService(RealtimeService::class.java, started).create().startCommand(0, 1).get()
            assertNotNull(shadowOf(service).lastForegroundNotification)
            // the 401 answers the upgrade; the back-off waits on the main looper's clock
            rule.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); state.status.value == "online" }
            assertNotEquals(stale, state.session.accessToken)
            // The service was built by hand, so it is also destroyed by hand.
            service.onDestroy()
        }
        // a socket that was still on its way at close() never comes up, so a quick reconnect leaves one
        val seen = java.util.concurrent.CopyOnWriteArrayList<String>()
        // The third argument collects every status the client reports, so "online" can be counted.
        val client = dev.fenlevio.app.data.RealtimeClient(state.session, { false }, { seen += it }, {})
        // The first socket is closed before it can open; only the second one may report "online".
        client.connect(); client.close(); client.connect()
        rule.waitUntil(10_000) { "online" in seen }
        // A second close right after connect; after the 1 s sleep the count of "online" must still
        // be one.
        client.close(); client.connect(); client.close()
        Thread.sleep(1_000)
        assertEquals(1, seen.count { it == "online" })
    }

    companion object {
        /**
         * Runs before any test of the class, so the stub server is up for every test.
         */
        @JvmStatic @BeforeClass fun stub() { StubServer.startOnce() }
    }
}
