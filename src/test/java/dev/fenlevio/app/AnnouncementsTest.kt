/*
 * Tests announcements end to end against the stub server. The first test builds a two-page
 * announcement with an image in the editor and targets one fresh user. It then checks what that
 * user receives through the API, and the stats the admin screen shows once events are posted. The
 * second test creates an announcement through the admin API, walks through it as the viewer in the
 * UI and reads the stats back.
 */
package dev.fenlevio.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import dev.fenlevio.stub.StubServer
import java.io.ByteArrayInputStream
import java.net.URI
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Announcements: the admin publishes and reads the stats; the audience sees them page by page after login. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1000dp")
class AnnouncementsTest {
    // корутины экрана продолжаются на главном потоке, как в приложении (статистика приходит после запроса на IO)
    @get:Rule val rule = appComposeRule(kotlinx.coroutines.test.StandardTestDispatcher())
    private val state = FenlevioApp.state()
    /**
     * Created lazily because only the second test calls the API as admin.
     */
    private val admin by lazy { StubUser("admin") }

    private fun waitText(text: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /** A new account for this test only, so no other test meets its announcements. */
    private fun newUser(): StubUser = ("a" + System.nanoTime().toString().takeLast(7)).let { newStubUser(it, displayName = "Зритель $it") }

    /**
     * Returns the announcements still pending for a user, as a JSON array.
     */
    private fun pending(u: StubUser) = JSONObject(u.call("GET", "/api/v2/announcements/pending")).getJSONArray("announcements")

    @Test fun adminPublishesTwoPagesWithAnImageToOneUserAndSeesTheStats() {
        val viewer = newUser()
        val login = JSONObject(viewer.call("GET", "/api/v2/auth/me")).getString("login")
        val title = "Анонс $login"
        runBlocking { state.auth.login("admin", "admin-pass") }
        launch("announcements").use { scenario ->
            waitText("Новый анонс —")
            rule.onNodeWithText("+").performClick()
            // Text fields are found by position: 0 is the title and 1 the first page; the page
            // added below makes 2 its text.
            rule.onAllNodes(hasSetTextAction())[0].performTextInput(title)
            rule.onAllNodes(hasSetTextAction())[1].performTextInput("Первая страница")
            rule.onNodeWithText("＋ Добавить страницу").performClick()
            rule.onAllNodes(hasSetTextAction())[2].performTextInput("Вторая страница")
            // Index 1 is the second page's image button, so the image belongs to page 1, as
            // checked later.
            rule.onAllNodesWithText("＋ Картинка/GIF")[1].performClick()
            scenario.onActivity { a ->
                val uri = Uri.parse("content://test.images/pic")
                // Robolectric serves the bytes PIXELS for this content URI and delivers the URI as
                // an OK result to the last activity started for a result, as the picked image.
                shadowOf(a.contentResolver).registerInputStream(uri, ByteArrayInputStream("PIXELS".toByteArray()))
                shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
            }
            waitText("Заменить картинку")
            // Leaving Всем opens the audience search, which is the fourth text field.
            rule.onNodeWithText("Всем").performClick()
            rule.onAllNodes(hasSetTextAction())[3].performTextInput(login)
            waitText("@$login")
            rule.onNodeWithText("@$login", substring = true).performClick()
            waitText("Выбрано: @$login")
            rule.onNodeWithText("Опубликовать").performClick()
            // The editor is closed once its publish button is gone.
            rule.waitUntil(10_000) { rule.onAllNodesWithText("Опубликовать").fetchSemanticsNodes().isEmpty() }
            waitText(title)
        }

        // The fresh viewer has only this one pending announcement.
        val ann = pending(viewer).getJSONObject(0)
        val pages = ann.getJSONArray("pages")
        assertEquals(listOf("Первая страница", "Вторая страница"), List(pages.length()) { pages.getJSONObject(it).getString("text") })
        // The image is fetched back by its URL path and must return the uploaded bytes unchanged.
        assertEquals("PIXELS", viewer.call("GET", URI(pages.getJSONObject(1).getString("image_url")).path))
        // boris is outside the audience.
        assertEquals(0, pending(StubUser("boris")).length())
        // Posts three events: opened, page 0 with 1200 ms, and completed at page 1 with 900 ms.
        // The later 2 c fits their 2100 ms in whole seconds.
        for (e in listOf(JSONObject().put("event", "opened"), JSONObject().put("event", "page").put("page_index", 0).put("dwell_ms", 1200),
                JSONObject().put("event", "completed").put("page_index", 1).put("dwell_ms", 900)))
            viewer.call("POST", "/api/v2/announcements/${ann.getString("id")}/event", e)

        launch("announcements").use {
            // The row must carry both the title and the stats line: 2 pages, one opened, one
            // completed.
            rule.waitUntil(10_000) { rule.onAllNodes(hasText(title) and hasText("2 стр. · 👁 открыли 1 · ✓ досмотрели 1")).fetchSemanticsNodes().isNotEmpty() }
            rule.onNodeWithText(title).performClick()
            waitText("Прочитал")
            rule.onNodeWithText("2 стр. · 2 c").assertExists()
        }
    }

    @Test fun theAudienceSeesItPageByPageAfterLogin() {
        val viewer = newUser()
        val login = JSONObject(viewer.call("GET", "/api/v2/auth/me")).getString("login")
        val pages = JSONArray().put(JSONObject().put("text", "Страница раз")).put(JSONObject().put("text", "Страница два"))
        // The announcement is published at once, for the new login alone.
        val id = JSONObject(admin.call("POST", "/api/v2/announcements/admin/create",
            JSONObject().put("title", "Для $login").put("pages", pages).put("published", true).put("audience", JSONArray().put(login)))).getString("id")

        // Logs in as the viewer with the login followed by -pass.
        runBlocking { state.auth.login(login, "$login-pass") }
        // Launched into chats; the pending announcement appears there after login.
        launch("chats").use {
            waitText("Страница раз")
            rule.onNodeWithText("Далее").performClick()
            waitText("Страница два")
            rule.onNodeWithText("Закрыть").performClick()
            // Closing on the last page must clear the announcement from the viewer's pending list.
            rule.waitUntil(10_000) { pending(viewer).length() == 0 }
        }
        val stats = JSONObject(admin.call("GET", "/api/v2/announcements/admin/$id/stats"))
        assertEquals(listOf(1, 1), listOf(stats.getInt("opened"), stats.getInt("completed")))
        // Both pages count as seen for the only user.
        assertEquals(2, stats.getJSONArray("users").getJSONObject(0).getInt("pages_seen"))
    }

    private fun launch(app: String) = ActivityScenario.launch<MainActivity>(
        Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java).putExtra("open_app", app))

    companion object {
        @JvmStatic @BeforeClass fun stub() { StubServer.startOnce() }
    }
}
