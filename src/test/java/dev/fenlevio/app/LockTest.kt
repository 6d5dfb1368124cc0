/*
 * Checks the lock screen shown on return, with boris logged in, app password 1234 and decoy 0000.
 * awayAndBack stops the activity, advances the main looper's clock by 61 s and resumes it, then
 * expects the lock screen. A wrong password shows an error and the decoy opens DECOY mode. The
 * next relock puts the mode back to NORMAL before any password is typed, and the app password then
 * opens NORMAL.
 */
package dev.fenlevio.app

import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import dev.fenlevio.app.data.AppMode
import dev.fenlevio.stub.StubServer
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** With app-lock and decoy passwords set, coming back after more than 60 s asks for a password. */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["dev.fenlevio.app"])   // System.currentTimeMillis() follows the looper clock
class LockTest {
    @get:Rule val rule = appComposeRule()
    private val state = FenlevioApp.state()

    private fun awayAndBack(scenario: ActivityScenario<MainActivity>) {
        // Moving to CREATED stops the activity, as going to the background would.
        scenario.moveToState(Lifecycle.State.CREATED)
        // 61 s is just past the 60 s grace, and it passes on the looper clock without any real
        // waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        scenario.moveToState(Lifecycle.State.RESUMED)
        rule.onNodeWithText("Приложение заблокировано").assertExists()
    }

    private fun enter(password: String) {
        // The password goes into the first editable field on the lock screen.
        rule.onAllNodes(hasSetTextAction())[0].performTextInput(password)
        rule.onNodeWithText("Открыть").performClick()
    }

    private fun waitGone(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    @Test fun lockOpensOnlyForTheRightPasswordIntoItsMode() {
        runBlocking { state.auth.login("boris", "boris-pass") }
        state.security.setAppLock("1234")
        state.security.setDecoy("0000")
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            awayAndBack(scenario)
            enter("9999")
            rule.waitUntil(10_000) { rule.onAllNodesWithText("Неверный пароль").fetchSemanticsNodes().isNotEmpty() }
            enter("0000")
            waitGone("Приложение заблокировано")
            assertEquals(AppMode.DECOY, state.mode.value)

            awayAndBack(scenario)
            // The relock alone resets the mode to NORMAL, before any password is entered.
            assertEquals(AppMode.NORMAL, state.mode.value)
            enter("1234")
            waitGone("Приложение заблокировано")
            assertEquals(AppMode.NORMAL, state.mode.value)
        }
    }

    companion object {
        /**
         * Starts the shared stub server before any test in the class runs.
         */
        @JvmStatic @BeforeClass fun stub() { StubServer.startOnce() }
    }
}
