/*
 * Tests the contacts app as anna against the stub server, over two launches of MainActivity with
 * state.pendingOpenApp set to "contacts". The first launch checks the empty search prompt, then
 * adds a mail contact through the «+» dialog. The second searches for boris and taps him: the app
 * leaves the contacts screen and passes a chat id through state.pendingOpenChatId, which the chats
 * side takes and clears. The test then checks on the server that this id is a p2p chat that
 * includes boris.
 */
package dev.fenlevio.app

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import dev.fenlevio.stub.StubServer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The contacts app as anna: user search (GET /users), a direct chat (POST /chats), mail and local contacts. */
@RunWith(RobolectricTestRunner::class)
class ContactsTest {
    @get:Rule val rule = appComposeRule()
    private val state = FenlevioApp.state()

    private fun launch(): ActivityScenario<MainActivity> {
        // Set before launch so that MainActivity opens straight into contacts.
        state.pendingOpenApp.value = "contacts"
        return ActivityScenario.launch(MainActivity::class.java)
    }

    /**
     * shown checks without waiting; see waits up to 10 s; tap's onNodeWithText fails if the text
     * matches more than one node.
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun see(text: String) = rule.waitUntil(10_000) { shown(text) }
    private fun tap(text: String) { see(text); rule.onNodeWithText(text).performClick() }

    @Test fun searchOpensDirectChatMailTabListsMailAndLocalContacts() {
        runBlocking { state.auth.login("anna", "anna-pass") }
        state.refreshModulesFromSession()
        val n = System.nanoTime()
        launch().use {
            see("Начните вводить имя")   // пустой поиск — без пользователей
            tap("Почта")
            see("Нет почтовых контактов")
            tap("+")
            // Field 0 is the search box, so the dialog's name and address fields come at indexes 1
            // and 2.
            rule.onAllNodes(hasSetTextAction())[1].performTextInput("Вера $n")
            rule.onAllNodes(hasSetTextAction())[2].performTextInput("vera$n@example.net")
            rule.onNodeWithText("Новый контакт", useUnmergedTree = true).performClick()   // a tap on the card, not the backdrop, keeps the dialog
            tap("Добавить")
            see("Вера $n"); see("vera$n@example.net")
        }
        launch().use {
            rule.onAllNodes(hasSetTextAction())[0].performTextInput("boris")
            see("@boris · +70000000003")
            // The collector starts before the tap and keeps the first non-null id, even though the
            // app later clears the value to null.
            val requested = CoroutineScope(Dispatchers.Default).async { state.pendingOpenChatId.filterNotNull().first() }
            tap("Борис Иванов")
            // чат открывается в приложении чатов: экран контактов ушёл, запрос на открытие разобран
            rule.waitUntil(10_000) { !shown("Контакты") && requested.isCompleted && state.pendingOpenChatId.value == null }
            val chats = JSONArray(StubUser("anna").call("GET", "/api/v2/chats"))   // для Бориса это пока запрос
            // single fails if the chat list holds no chat with the requested id, or more than one.
            val chat = (0 until chats.length()).map { chats.getJSONObject(it) }.single { it.getString("id") == runBlocking { requested.await() } }
            assertEquals("p2p", chat.getString("type"))
            // The member check is a substring test on the array's JSON text.
            assertTrue("u-boris" in chat.getJSONArray("member_ids").toString())
        }
    }

    companion object {
        /**
         * Starts the shared stub server before any test in the class runs.
         */
        @JvmStatic @BeforeClass fun stub() { StubServer.startOnce() }
    }
}
