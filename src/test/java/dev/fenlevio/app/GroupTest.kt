package dev.fenlevio.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import dev.fenlevio.app.data.ChatSummary
import dev.fenlevio.stub.StubServer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A new group from the chat list, and the group's settings. */
@RunWith(RobolectricTestRunner::class)
class GroupTest {
    @get:Rule val rule = appComposeRule()
    private val state = FenlevioApp.state()
    private val tag = System.nanoTime().toString().takeLast(6)

    private fun shown(text: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    private fun gone(text: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }
    private fun tap(text: String) { shown(text); rule.onAllNodesWithText(text)[0].performClick() }

    /** Logs anna in, starts the app and sets the update offer aside. */
    private fun start(): ActivityScenario<MainActivity> {
        runBlocking { state.auth.login("anna", "anna-pass") }
        state.refreshModulesFromSession()
        return ActivityScenario.launch(MainActivity::class.java).also { tap("Позже") }
    }

    /** Answers the image picker the screen has just opened with a file of [bytes]. */
    private fun pickImage(scenario: ActivityScenario<MainActivity>, bytes: ByteArray) {
        val src = File(RuntimeEnvironment.getApplication().filesDir, "avatar$tag.png").apply { writeBytes(bytes) }
        scenario.onActivity { a ->
            val sh = shadowOf(a)
            sh.receiveResult(sh.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(src)))
        }
    }

    @Test fun newGroupWithTwoMembersTitleAndAvatarIsCreatedAndOpens() {
        val boris = StubUser("boris")
        val vera = StubUser("vera")
        start().use { scenario ->
            shown("Чаты")
            // the hold on «+» is timed by the wall clock: the finger stays down until the screen opens
            rule.onNodeWithText("+").performTouchInput { down(center) }
            Thread.sleep(700)   // удержание меряется по настенным часам: 600 мс проходят без кадров
            shown("Новая группа")
            rule.onRoot().performTouchInput { up() }
            rule.onNode(hasSetTextAction()).performTextInput("r")   // один поиск находит обоих: boris и vera
            tap("Борис Иванов")
            tap("Вера Павлова")
            shown("2 выбрано")
            tap("Далее")
            shown("Участники: 2")
            tap("📷")
            pickImage(scenario, "аватар $tag".toByteArray())
            gone("📷")   // the uploaded avatar is shown in its place
            rule.onNode(hasSetTextAction()).performTextInput("Группа $tag")
            tap("Создать")
            gone("Участники: 2")
            gone("Чаты")   // the new group is open, not the list
            val group = runBlocking { state.chats.getChats() }.single { it.displayTitle == "Группа $tag" }
            assertEquals("group", group.type)
            assertEquals(setOf(state.myUserId, boris.id, vera.id), group.memberIds.toSet())
            assertEquals("аватар $tag", boris.call("GET", group.avatarUrl))
        }
    }

    /** Opens [chat] through MainActivity, then its settings from the chat header (tap on the group's title). */
    private fun openSettings(chat: ChatSummary) {
        state.pendingOpenChatId.value = chat.id
        gone("Чаты")
        tap(chat.displayTitle)
    }

    private fun inDialog(text: String) = rule.onNode(hasText(text) and hasAnyAncestor(isDialog()))
    private fun chatOnServer(user: StubUser, id: String) =
        JSONArray(user.call("GET", "/api/v2/chats")).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }.firstOrNull { it.getString("id") == id }

    @Config(qualifiers = "h1400dp")   // the whole settings list in view
    @Test fun settingsRenameAddAndRemoveMembersChangeAvatarSetTimerMuteAndDelete() {
        val boris = StubUser("boris")
        val vera = StubUser("vera")
        val gleb = StubUser("gleb")
        lateinit var group: ChatSummary
        start().use { scenario ->
            group = runBlocking { state.chats.createGroup("Настройки $tag", listOf(boris.id, vera.id)) }
            openSettings(group)
            shown("Участники · 3")

            rule.onNodeWithContentDescription("Изменить название").performClick()
            rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextReplacement("Новое $tag")
            inDialog("Сохранить").performClick()
            shown("Новое $tag")
            rule.waitUntil(10_000) { chatOnServer(boris, group.id)?.getString("display_title") == "Новое $tag" }

            tap("+ Добавить участника")
            rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("gleb")
            shown("Глеб Орлов")
            inDialog("Глеб Орлов").performClick()
            shown("Участники · 4")
            assertEquals("Новое $tag", chatOnServer(gleb, group.id)?.getString("display_title"))
            rule.onAllNodesWithText("Удалить")[1].performClick()   // rows: anna (no button), boris, vera, gleb
            shown("Участники · 3")
            gone("Вера Павлова")
            assertEquals(null, chatOnServer(vera, group.id))

            tap("Н")   // no avatar yet: the tap opens the picker
            pickImage(scenario, "новый аватар $tag".toByteArray())
            gone("Н")
            assertEquals("новый аватар $tag", boris.call("GET", chatOnServer(boris, group.id)!!.getString("avatar_url")))

            tap("Таймер удаления сообщений")
            shown("7д")
            rule.waitUntil(10_000) { chatOnServer(boris, group.id)?.getLong("disappear_ttl") == 604_800L }

            val before = System.currentTimeMillis()
            rule.onAllNodesWithText("7 д")[0].performClick()   // mute; the second row is block
            shown("ещё 7 дн.")
            assertTrue(state.chatPrefs.isMuted(group.id))
            assertTrue(state.chatPrefs.muteUntil(group.id) in before + 7 * 86_400_000L..System.currentTimeMillis() + 7 * 86_400_000L)
            assertEquals(0L, state.chatPrefs.blockUntil(group.id))

            tap("Удалить диалог")
            inDialog("Удалить").performClick()
            shown("Чаты")   // back in the list, without the group
            gone("Новое $tag")
            assertEquals(null, chatOnServer(boris, group.id))

            // boris has taken anna out of a group whose settings she has open: the server refuses her changes
            val left = runBlocking { state.chats.createGroup("Без меня $tag", listOf(boris.id)) }
            openSettings(left)
            boris.call("DELETE", "/api/v2/chats/${left.id}/members/${state.myUserId}")
            tap("Таймер удаления сообщений")
            rule.waitUntil(10_000) { rule.waitForIdle(); state.chatPrefs.timer(left.id) == 0L }   // the refused timer is put back
            tap("Удалить диалог")
            inDialog("Удалить").performClick()
            Thread.sleep(1_500); rule.waitForIdle()
            assertTrue(rule.onAllNodesWithText("Чаты").fetchSemanticsNodes().isEmpty())   // the settings stay
            shown("Без меня $tag")
        }
    }

    companion object {
        @JvmStatic @BeforeClass fun stub() { StubServer.startOnce() }
    }
}
