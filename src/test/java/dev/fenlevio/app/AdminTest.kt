/*
 * Drives the admin app in Robolectric against a stub server that is started once for the class.
 * Each test logs in through the shared app state, then launches MainActivity with an open_app
 * extra and acts through Compose test nodes. Server-side effects are checked by calling the API as
 * a StubUser. The wait helpers poll for up to 10 seconds.
 */
package dev.fenlevio.app

import android.content.Intent
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import dev.fenlevio.stub.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The admin app against the stub: a user is created, found, edited, given a password, logged out, blocked and deleted. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1000dp")
class AdminTest {
    // корутины экрана продолжаются на главном потоке, как в приложении (после запроса на IO показывается тост)
    @get:Rule val rule = appComposeRule(kotlinx.coroutines.test.StandardTestDispatcher())
    private val state = FenlevioApp.state()

    private fun waitText(text: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    private fun waitGone(text: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }
    /**
     * Returns the editable fields inside a dialog, in the order they are laid out.
     */
    private fun dialogFields() = rule.onAllNodes(hasSetTextAction() and hasAnyAncestor(isDialog()))
    /**
     * A login counts as possible when constructing StubUser throws nothing.
     */
    private fun canLogIn(login: String, password: String) = runCatching { StubUser(login, password) }.isSuccess

    @Test fun adminCreatesFindsEditsAndRemovesAUser() {
        // Builds a fresh login for each run: for example, a nanoTime ending in 1234567 gives
        // t1234567.
        val login = "t" + System.nanoTime().toString().takeLast(7)
        runBlocking { state.auth.login("admin", "admin-pass") }
        launch("admin").use {
            // новые пользователи других тестов стоят выше в списке: ждём сам список
            rule.waitUntil(10_000) { rule.onAllNodesWithText("Пользователей:", substring = true).fetchSemanticsNodes().isNotEmpty() }
            rule.onNodeWithText("+").performClick()
            // Create-dialog field order: login, display name, password, modules.
            dialogFields().let { f ->
                f[0].performTextInput(login); f[1].performTextInput("Тест Тестов"); f[2].performTextInput("first-pass"); f[3].performTextInput("seafile")
            }
            rule.onNodeWithText("Создать").performClick()

            // The first text field on the list screen is the search, and anna vanishing from the
            // list shows that the filter took effect.
            rule.onNode(hasSetTextAction()).performTextInput(login)
            waitText("@$login")
            waitGone("@anna")

            // a taken login: the save fails, and its error stays after the list reloads
            rule.onNodeWithText("@$login").performClick()
            // anna is an existing login, so the save is expected to fail with 409.
            rule.onNode(hasSetTextAction() and hasText(login) and hasAnyAncestor(isDialog())).performTextReplacement("anna")
            rule.onNodeWithText("Сохранить").performClick()
            waitText("Логин уже занят · код 409")
            // waitForIdle lets the reload settle before checking that the error is still shown.
            rule.waitForIdle(); rule.onNodeWithText("Логин уже занят · код 409").assertExists()

            // modules: the user's own session sees the change
            rule.onNodeWithText("@$login").performClick()
            rule.onNode(hasSetTextAction() and hasText("seafile")).performTextReplacement("mail")
            rule.onNodeWithText("Сохранить").performClick()
            // Opens a session under the first password, which is reused below for the module check
            // and the session-end check.
            val first = StubUser(login, "first-pass")
            rule.waitUntil(10_000) { first.call("GET", "/api/v2/auth/me").contains("\"modules\":\"mail\"") }

            rule.onNodeWithText("@$login").performClick()
            rule.onNodeWithText("Новый пароль").performClick()
            // onLast picks the password dialog's field and save button over the other matches.
            dialogFields().onLast().performTextInput("second-pass")
            rule.onAllNodesWithText("Сохранить").onLast().performClick()
            rule.waitUntil(10_000) { canLogIn(login, "second-pass") }
            // The old password must now fail.
            assertTrue(!canLogIn(login, "first-pass"))

            // both sessions of the user end
            rule.onNodeWithText("Завершить другие сеансы").performClick()
            // The toast reports two ended sessions, and afterwards the session held by first is
            // refused.
            rule.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() == "Завершено сеансов: 2" }
            assertTrue(runCatching { first.call("GET", "/api/v2/auth/me") }.isFailure)

            rule.onNodeWithText("@$login").performClick()
            rule.onNodeWithText("Заблокирован").performClick()
            rule.onNodeWithText("Сохранить").performClick()
            // The blocked marker carries two leading spaces in its text.
            waitText("  заблокирован")
            assertTrue(!canLogIn(login, "second-pass"))

            rule.onNodeWithText("@$login").performClick()
            rule.onNodeWithText("Удалить пользователя").performClick()
            // Deletion takes two steps: the dialog button, then the confirmation.
            rule.onNodeWithText("Удалить").performClick()
            waitGone("@$login")
            // The search still holds the deleted login, so the count drops to 0.
            waitText("Пользователей: 0")
        }
    }

    @Test fun aPlainUserHasNoAdminApp() {
        runBlocking { state.auth.login("boris", "boris-pass") }
        // boris has no admin rights, so no Админка label may appear even though the admin app is
        // requested.
        launch("admin").use {
            rule.waitForIdle()
            assertTrue(rule.onAllNodesWithText("Админка").fetchSemanticsNodes().isEmpty())
        }
    }

    private fun launch(app: String) = ActivityScenario.launch<MainActivity>(
        Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java).putExtra("open_app", app))

    companion object {
        // startOnce lets several test classes share one stub server.
        @JvmStatic @BeforeClass fun stub() { StubServer.startOnce() }
    }
}
