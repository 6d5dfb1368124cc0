/*
 * Drives the app's OpenProject screen against the stub server. launch logs the app in as admin,
 * refreshes its modules and sets pendingOpenApp, so MainActivity opens straight on "openproject".
 * One test goes through the OpenProject login form, creates a project, a subproject and a work
 * package in the UI, then changes status and assignee, posts a comment and logs out. The other
 * test prepares the data through OpApi and then changes the task behind the app's back.
 */
package dev.fenlevio.app

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import dev.fenlevio.app.data.OpApi
import dev.fenlevio.stub.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The OpenProject app against the stub's /oauth/token and /api/v3, opened by the admin. */
@RunWith(RobolectricTestRunner::class)
class OpenProjectTest {
    @get:Rule val rule = appComposeRule()
    private val state = FenlevioApp.state()

    /**
     * pendingOpenApp is set before the activity starts, so it is already in place when the screen
     * first reads it.
     */
    private fun launch(): ActivityScenario<MainActivity> {
        runBlocking { state.auth.login("admin", "admin-pass") }
        state.refreshModulesFromSession()
        state.pendingOpenApp.value = "openproject"
        return ActivityScenario.launch(MainActivity::class.java)
    }

    private fun see(text: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    /**
     * onNodeWithText fails when more than one node carries the text, so the text must be unique on
     * screen.
     */
    private fun tap(text: String) { see(text); rule.onNodeWithText(text).performClick() }

    /** Holding "+" (600 ms, wall clock) opens the new-project dialog; the name goes in, "Создать". */
    private fun newProject(name: String) {
        rule.onNodeWithText("+").performTouchInput { down(center) }
        // The real sleep exceeds the 600 ms hold by 100 ms; the test clock is then moved 100 ms so
        // a frame runs and the hold can take effect before the finger is lifted.
        Thread.sleep(700)
        rule.mainClock.advanceTimeBy(100)
        rule.onNodeWithText("+").performTouchInput { up() }
        fillDialog(name)
    }

    private fun fillDialog(text: String) {
        // Targets the only text field inside the dialog, leaving the screen's other fields alone.
        rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput(text)
        tap("Создать")
    }

    @Test fun loginProjectTreeTaskDetailCommentAndLogout() {
        // Without stored OpenProject tokens the screen starts on its own login form.
        state.clearOpAuth()
        launch().use {
            see("Войдите, чтобы открыть задачи")
            // The first text field takes the login and the second the password.
            rule.onAllNodes(hasSetTextAction())[0].performTextInput("admin")
            rule.onAllNodes(hasSetTextAction())[1].performTextInput("admin-pass")
            tap("Войти")
            see("Проекты")
            val project = "Проект ${System.nanoTime()}"
            newProject(project)
            tap(project)
            see("Подпроекты")
            newProject("Подпроект")
            see("Подпроект")
            // A short click, unlike the hold in newProject, opens the dialog whose text becomes a
            // new task in the open project.
            rule.onNodeWithText("+").performClick()
            fillDialog("Починить вход")
            tap("Починить вход")

            tap("Статус: Новая ▾"); tap("В работе")
            // After the change the dropdown shows the new status and the task history shows the
            // transition.
            see("Статус: В работе ▾"); see("Статус: Новая → В работе")
            tap("Исполнитель: — ▾"); tap("Борис Иванов")
            see("Исполнитель: Борис Иванов ▾")
            rule.onNode(hasSetTextAction()).performTextInput("Готово к проверке")
            tap("Отправить")
            see("Готово к проверке")

            tap("‹")
            // The logout entry lies below the visible area and has to be scrolled into view first.
            rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Выйти из OpenProject"))
            tap("Выйти из OpenProject")
            see("Войдите, чтобы открыть задачи")
            // Logging out clears the stored OpenProject access token to an empty string.
            assertEquals("", state.opAccess.value)
        }
    }

    @Test fun staleLockVersionIsRefusedAndTheTaskReloads() {
        // Logs in over HTTP outside the app and returns the access and refresh tokens as a pair.
        val (access, refresh) = OpApi.login("admin", "admin-pass")
        val api = OpApi(access)
        val project = api.createProject("Общий ${System.nanoTime()}", null)
        // The work package gets the self link of the first type the API lists.
        val wp = api.createWorkPackage(OpApi.idOf(project), "Спорная задача", OpApi.href(api.types()[0], "self")!!)
        // The app receives the same tokens, so the screen opens without its login form.
        state.setOpTokens(access, refresh)
        launch().use {
            tap(project.getString("name"))
            tap("Спорная задача")
            see("Статус: Новая ▾")
            // someone else closes it meanwhile: the lockVersion the app holds is stale now
            api.setStatus(OpApi.idOf(wp), OpApi.href(api.statuses()[2], "self")!!, OpApi.lockVersion(wp))
            tap("Статус: Новая ▾"); tap("В работе")
            see("Задачу уже изменил кто-то другой: обновите её и повторите.")
            // After the refusal the task has been reloaded and shows the status set at 304; the
            // retry from there succeeds.
            tap("Статус: Закрыта ▾"); tap("В работе")
            see("Статус: В работе ▾")
        }
    }

    companion object {
        @JvmStatic @BeforeClass fun stub() { StubServer.startOnce() }
    }
}
