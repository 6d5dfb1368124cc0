package dev.fenlevio.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import dev.fenlevio.stub.StubServer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A new group from the chat list, and the group's settings. */
@RunWith(RobolectricTestRunner::class)
class GroupTest {
    @get:Rule val rule = createEmptyComposeRule()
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
            shown("Новая группа")
            rule.onRoot().performTouchInput { up() }
            rule.onNode(hasSetTextAction()).performTextInput("boris")
            tap("Борис Иванов")
            rule.onNode(hasSetTextAction()).performTextReplacement("vera")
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

    companion object {
        @JvmStatic @BeforeClass fun stub() { StubServer.startOnce() }
    }
}
