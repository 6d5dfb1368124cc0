/*
 * Runs the chat list, the new-chat screen and the app switcher against the stub server. Each test
 * logs a user in through the app state, may create chats before launch, then starts MainActivity
 * and waits until the app is online. Other stub users act through REST calls and sockets. Order is
 * checked by row position on screen; badges and presence are checked by text and
 * contentDescription matchers; mutes and modules are read from the state object. Chat names carry
 * a six-digit tag from nanoTime, so rows left by other tests on the same stub never match.
 */
package dev.fenlevio.app

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import dev.fenlevio.app.data.AppMode
import dev.fenlevio.app.data.Attachment
import dev.fenlevio.app.data.ChatSummary
import dev.fenlevio.stub.StubServer
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The chat list (order, live bump, row menu, decoy filter, requests), a new direct chat and the app switcher. */
@RunWith(RobolectricTestRunner::class)
// чаты и запросы других тестов не вытесняют новые строки за экран
@Config(qualifiers = "h1400dp")
class ChatListTest {
    @get:Rule val rule = appComposeRule()
    private val state = FenlevioApp.state()
    /**
     * A fresh tag for each test instance, so titles stay unique across tests and runs.
     */
    private val tag = System.nanoTime().toString().takeLast(6)

    /** Logs [login] in, runs [setup] with the session, then starts the app and waits for its socket. */
    private fun start(login: String, setup: () -> Unit = {}): ActivityScenario<MainActivity> {
        // Stub passwords follow the login plus "-pass" rule.
        runBlocking { state.auth.login(login, "$login-pass") }
        state.refreshModulesFromSession()
        // Runs after login but before launch, so the chats it creates already exist when the app
        // starts.
        setup()
        return ActivityScenario.launch(MainActivity::class.java).also {
            // Waits only for the socket, not for list content; the tests wait for rows with shown.
            rule.waitUntil(10_000) { state.status.value == "online" }
        }
    }

    private fun shown(text: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    private fun gone(text: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }
    /**
     * fetchSemanticsNode fails if none or several nodes match, so the text must be unique on
     * screen; a smaller top means higher in the list.
     */
    private fun top(text: String) = rule.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top
    private fun menu(row: String, item: String) {
        rule.onNodeWithText(row).performTouchInput { longClick() }
        rule.onNodeWithText(item).performClick()
        // Waits until the menu item is gone, so the menu has closed before the next step.
        gone(item)
    }
    private fun post(user: StubUser, chatId: String, text: String) =
        user.call("POST", "/api/v2/chats/$chatId/messages", JSONObject().put("content", text))

    @Test fun listShowsNewestFirstAndAMessageBumpsAndMarksAChat() {
        val boris = StubUser("boris")
        lateinit var older: ChatSummary
        start("anna") {
            older = runBlocking { state.chats.createGroup("Старая $tag", listOf(boris.id)) }
            post(boris, older.id, "раньше")
            // The message body is built with Attachment.build, and the list must show its preview
            // instead.
            post(boris, runBlocking { state.chats.createGroup("Новая $tag", listOf(boris.id)) }.id, Attachment.build("file", "позже-$tag.txt", "/media/$tag/позже.txt"))
        }.use {
            shown("Старая $tag")
            // The group created later sits higher.
            assertTrue(top("Новая $tag") < top("Старая $tag"))
            shown("📎 позже-$tag.txt")   // the preview of an attachment, not its markup
            // A new message in the older chat must move it above the newer one.
            post(boris, older.id, "свежее")
            rule.waitUntil(10_000) { top("Старая $tag") < top("Новая $tag") }
            rule.onNodeWithText("Старая $tag").assertIsDisplayed()
            shown("свежее")
            // The count 2 comes from Boris's two messages, «раньше» and «свежее»; one node must
            // carry the title, the count and the unread description together.
            rule.onNode(hasText("Старая $tag") and hasText("2") and hasContentDescription("непрочитано")).assertExists()
        }
    }

    @Test fun rowMenuPinsMutesMarksDecoyAndDeletes() {
        val boris = StubUser("boris")
        lateinit var pinned: ChatSummary
        lateinit var other: ChatSummary
        start("anna") {
            pinned = runBlocking { state.chats.createGroup("Закреп $tag", listOf(boris.id)) }
            other = runBlocking { state.chats.createGroup("Другой $tag", listOf(boris.id)) }
        }.use {
            shown("Закреп $tag")
            // other was created later, so it starts above the chat that will be pinned.
            assertTrue(top("Другой $tag") < top("Закреп $tag"))
            menu("Закреп $tag", "Закрепить")
            // Pinning lifts the older chat above the newer one.
            rule.waitUntil(10_000) { top("Закреп $tag") < top("Другой $tag") }
            rule.onNodeWithText("Закреп $tag").assertIsDisplayed()
            menu("Закреп $tag", "Без звука")
            assertTrue(state.chatPrefs.isMuted(pinned.id))
            menu("Закреп $tag", "Показывать в двойном дне")
            // decoy mode shows only the decoy chats
            state.markUnlocked(AppMode.DECOY)
            gone("Другой $tag")
            rule.onNodeWithText("Закреп $tag").assertExists()
            state.markUnlocked(AppMode.NORMAL)
            shown("Другой $tag")
            menu("Другой $tag", "Удалить чат")
            gone("Другой $tag")
            // Deletion is checked from Boris's side: the raw JSON text of his chats must still
            // contain the pinned chat's id but not the deleted one.
            assertTrue(JSONArray(boris.call("GET", "/api/v2/chats")).toString().let { other.id !in it && pinned.id in it })
        }
    }

    @Test fun requestIsBlockedOrAcceptedAndOpens() {
        start("anna").use { scenario ->
            shown("Чаты")
            val gleb = StubUser("gleb")
            // A p2p chat that Gleb starts with Anna appears in her list as a request.
            gleb.call("POST", "/api/v2/chats", JSONObject().put("type", "p2p").put("member_ids", JSONArray().put(state.myUserId)))
            shown("Глеб Орлов")
            rule.onNodeWithText("Заблокировать").performClick()
            gone("Глеб Орлов")
            // After blocking, no chat with Gleb remains.
            assertTrue(runBlocking { state.chats.getChats() }.none { gleb.id in it.memberIds })

            val vera = StubUser("vera")
            vera.call("POST", "/api/v2/chats", JSONObject().put("type", "p2p").put("member_ids", JSONArray().put(state.myUserId)))
            shown("Вера Павлова")
            rule.onNodeWithText("Принять").performClick()
            gone("Чаты")   // the accepted chat opens
            // Going back from the opened chat returns to the list.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            shown("Вера Павлова")
            // Once accepted, the row is an ordinary chat and has no accept button.
            rule.onNodeWithText("Принять").assertDoesNotExist()
            // presence: Vera's socket puts her online in the row, closing it takes her offline
            val online = hasText("Вера Павлова") and hasContentDescription("в сети")
            val socket = vera.socket()
            rule.waitUntil(10_000) { rule.onAllNodes(online).fetchSemanticsNodes().isNotEmpty() }
            socket.close(1000, null)
            rule.waitUntil(10_000) { rule.onAllNodes(online).fetchSemanticsNodes().isEmpty() }
        }
    }

    @Test fun newChatFindsAUserByLoginAndOpensTheDirectChat() {
        start("anna").use {
            shown("Чаты")
            rule.onNodeWithText("+").performClick()
            shown("Новый чат")
            // onNode fails if more than one node accepts text, so the screen must have a single
            // input.
            rule.onNode(hasSetTextAction()).performTextInput("boris")
            shown("Борис Иванов")
            rule.onNodeWithText("Борис Иванов").performClick()
            gone("Новый чат")
            gone("Чаты")   // the chat is open, not the list
            val boris = StubUser("boris")
            // The direct chat must exist as p2p with Boris as a member.
            assertTrue(runBlocking { state.chats.getChats() }.any { it.type == "p2p" && boris.id in it.memberIds })
        }
    }

    @Test fun switcherListsAllowedAppsAndFollowsModulesUpdated() {
        val admin = StubUser("admin")
        val boris = StubUser("boris")
        // The admin sets Boris's modules on the server while his app is running.
        fun modules(m: String) = admin.call("PATCH", "/api/v2/admin/users/${boris.id}", JSONObject().put("modules", m))
        // The finally block clears the modules, so later tests see Boris as before.
        try {
            start("boris").use { scenario ->
                shown("Чаты")
                // A long press of 1000 ms on ☰ opens the switcher.
                rule.onNodeWithText("☰").performTouchInput { longClick(durationMillis = 1000) }
                shown("Приложения")
                rule.onNodeWithText("Почта").assertExists()
                rule.onNodeWithText("Файлы").assertDoesNotExist()
                // «Файлы» appears without a restart once the modules are updated.
                modules("seafile")
                shown("Файлы")
                assertEquals(setOf("seafile"), state.getAllowedModules())
                rule.onNodeWithText("Файлы").performClick()
                gone("Приложения")
                gone("Чаты")
                // Going back from the opened app returns to the chat list.
                scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
                shown("Чаты")
            }
        } finally {
            modules("")
        }
    }

    /**
     * Starts the stub server before the class; startOnce suggests later classes reuse it.
     */
    companion object {
        @JvmStatic @BeforeClass fun stub() { StubServer.startOnce() }
    }
}
