package dev.fenlevio.app

import androidx.compose.ui.test.hasSetTextAction
import androidx.test.core.app.ActivityScenario
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import dev.fenlevio.stub.StubServer
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Start logged out → the login screen; a wrong password shows the server's detail, the right one opens the app. */
@RunWith(RobolectricTestRunner::class)
class StartLoginTest {
    @get:Rule val rule = appComposeRule()

    // приложение закрывается до конца теста, как в остальных тестах: иначе правило ждёт покоя уже вошедшего приложения
    @Test fun startShowsLoginAndLogsInAgainstTheStub() = ActivityScenario.launch(MainActivity::class.java).use {
        rule.onNodeWithText("Войдите, чтобы продолжить").assertExists()
        val fields = rule.onAllNodes(hasSetTextAction())
        fields[0].performTextInput("anna")
        fields[1].performTextInput("wrong")
        rule.onNodeWithText("Войти").performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Неверный логин или пароль · код 401").fetchSemanticsNodes().isNotEmpty() }

        fields[1].performTextClearance()
        fields[1].performTextInput("anna-pass")
        rule.onNodeWithText("Войти").performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Войдите, чтобы продолжить").fetchSemanticsNodes().isEmpty() }
        val state = FenlevioApp.state()
        assertEquals("anna", state.session.user()?.optString("login"))
        assertEquals(setOf("mail", "seafile"), state.getAllowedModules())
        // the session starts the realtime socket, which the stub accepts
        rule.waitUntil(10_000) { state.status.value == "online" }
    }

    companion object {
        @JvmStatic @BeforeClass fun stub() { StubServer.startOnce() }
    }
}
