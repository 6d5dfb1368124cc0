/*
 * Runs one long UI test over the profile screen of a new stub user, using a second session of the
 * same user to check on the server what the app changed. It changes the account password, sets and
 * then clears the app lock and decoy passwords, and switches the mono theme on and off. It also
 * edits phone and mail, asks for mail confirmation, uploads an avatar through a faked picker
 * result, and hands a pending chat to the app. It then logs out and logs in as another account.
 * Helpers build text matchers, restricted to dialogs when asked, and wait up to 10 s for nodes to
 * appear or disappear.
 */
package dev.fenlevio.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import dev.fenlevio.app.data.AppMode
import dev.fenlevio.stub.StubServer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The profile of a new user: own data, avatar, phone and mail, password, lock and decoy passwords, mono, log out. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1000dp")
class ProfileTest {
    // корутины экрана продолжаются на главном потоке, как в приложении (после запроса на IO показывается тост)
    @get:Rule val rule = appComposeRule(kotlinx.coroutines.test.StandardTestDispatcher())
    private val state = FenlevioApp.state()

    /**
     * With inDialog the text only matches inside a dialog, which tells a dialog button apart from
     * one of the same name on the screen.
     */
    private fun m(t: String, inDialog: Boolean = false): SemanticsMatcher = hasText(t).let { if (inDialog) it and hasAnyAncestor(isDialog()) else it }
    private fun waitFor(m: SemanticsMatcher, gone: Boolean = false) =
        rule.waitUntil(10_000) { rule.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() != gone }
    private fun tap(t: String, inDialog: Boolean = false) { val n = m(t, inDialog); waitFor(n); rule.onAllNodes(n)[0].performClick() }
    private fun fields() = rule.onAllNodes(hasSetTextAction())
    private fun dialogFields() = rule.onAllNodes(hasSetTextAction() and hasAnyAncestor(isDialog()))
    /**
     * Done only once no dialog is left on screen.
     */
    private fun save() { tap("Сохранить", true); waitFor(isDialog(), gone = true) }
    /**
     * A login counts as accepted when building a StubUser with these credentials throws nothing.
     */
    private fun canLogIn(login: String, password: String) = runCatching { StubUser(login, password) }.isSuccess

    @Test fun profileChangesDataPasswordsAndSwitchesThenLogsOut() {
        val login = "p" + System.nanoTime().toString().takeLast(7)
        // The second session stays logged in throughout, so the server-side checks at 488–491 and
        // 500 do not depend on the app's session.
        val other = newStubUser(login, "old-pass", "Ёлка Профилева")   // a second session of the same user
        runBlocking { state.auth.login(login, "old-pass") }
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            tap("Позже", true)   // the update offer
            tap("☰")
            waitFor(m("Ёлка Профилева")); waitFor(m("@$login"))

            tap("Сменить пароль")
            // The first field is the current password, the second the new one.
            fields()[0].performTextInput("wrong-pass"); fields()[1].performTextInput("new-pass")
            tap("Сохранить")
            waitFor(m("Не удалось сменить пароль (проверьте текущий)"))
            // The wrong current password is replaced, not appended to; the dialog title vanishing
            // means the change went through.
            fields()[0].performTextReplacement("old-pass"); tap("Сохранить"); waitFor(m("Смена пароля"), gone = true)
            assertFalse(canLogIn(login, "old-pass"))
            assertTrue(canLogIn(login, "new-pass"))

            // The profile's "Сменить пароль" showing again marks the return from the password
            // screen.
            tap("Пароль приложения"); fields()[0].performTextInput("1234"); tap("Сохранить"); waitFor(m("Сменить пароль"))
            tap("Пароль двойного дна"); fields()[0].performTextInput("0000"); tap("Сохранить"); waitFor(m("Сменить пароль"))
            // The same verify call returns a different mode for each password: NORMAL for the lock
            // password, DECOY for the decoy one.
            assertEquals(AppMode.NORMAL, state.security.verify("1234"))
            assertEquals(AppMode.DECOY, state.security.verify("0000"))
            tap("Выключить блокировку")
            waitFor(m("Пароль двойного дна"), gone = true)
            // Turning the lock off also removes the decoy password.
            assertFalse(state.security.isLockEnabled() || state.security.hasDecoy())

            tap("Чёрно-белая тема")
            rule.waitUntil(10_000) { state.chatPrefs.mono.value }
            // The second tap switches mono off again.
            tap("Чёрно-белая тема")

            // performTextReplacement replaces the whole field, whatever value it held before.
            tap("Телефон"); dialogFields()[0].performTextReplacement("+79990001122"); save()
            waitFor(m("+79990001122"))
            tap("Почта"); dialogFields()[0].performTextReplacement("$login@example.net"); save()
            waitFor(m("$login@example.net"))
            tap("Подтвердить почту")
            rule.waitUntil(10_000) { ShadowToast.getTextOfLatestToast().orEmpty().startsWith("Ссылка отправлена на $login@example.net") }

            // A small file in filesDir returned as the picker's result, so no real gallery is
            // needed.
            val src = File(RuntimeEnvironment.getApplication().filesDir, "face.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
            // The avatar placeholder shows the display name's first letter; tapping it starts the
            // picker activity for a result.
            tap("Ё")
            scenario.onActivity { a ->
                val sh = shadowOf(a)
                // Answers the picker the app started with RESULT_OK and the file's URI, as a
                // gallery app would.
                sh.receiveResult(sh.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(src)))
            }
            // The upload is complete once the server reports an avatar_url under /media/.
            rule.waitUntil(10_000) { JSONObject(other.call("GET", "/api/v2/auth/me")).optString("avatar_url").startsWith("/media/") }
            val me = JSONObject(other.call("GET", "/api/v2/auth/me"))
            assertEquals("+79990001122", me.getString("phone"))
            assertEquals("$login@example.net", me.getString("email"))

            // a message notification tapped while the profile is open opens its chat behind it
            val chat = JSONObject(other.call("POST", "/api/v2/chats", JSONObject().put("type", "p2p").put("member_ids", org.json.JSONArray().put(StubUser("boris").id)))).getString("id")
            // The app clears pendingOpenChatId once it has opened the chat, which the wait below
            // relies on.
            state.pendingOpenChatId.value = chat
            rule.waitUntil(10_000) { rule.waitForIdle(); state.pendingOpenChatId.value == null }
            tap("Выйти")
            waitFor(m("Войдите, чтобы продолжить"))
            rule.waitUntil(10_000) { !state.session.isLoggedIn }
            // The call would fail if logout had ended the second session too.
            other.call("GET", "/api/v2/auth/me")   // only the app's own session ended
            // the next account starts on its chat list, not on the chat left open
            fields()[0].performTextInput("anna"); fields()[1].performTextInput("anna-pass"); tap("Войти")
            waitFor(m("Чаты"))
        }
    }

    companion object {
        @JvmStatic @BeforeClass fun stub() { StubServer.startOnce() }
    }
}
