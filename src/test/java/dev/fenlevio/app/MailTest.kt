/*
 * Runs the mail app as vera against the stub server's mail API, with gleb and boris sending and
 * reading through the mail helper using their tokens. The first test composes with a copy and an
 * attachment, replies in a thread, forwards, adds a spam rule, moves mail to spam, deletes,
 * searches and checks a failed send and its notification. The second test fills a new user's
 * mailbox with 35 letters and scrolls until the oldest loads. Every UI wait allows 20 s, and
 * mailbox state is confirmed by polling the folders through box and arrives.
 */
package dev.fenlevio.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import dev.fenlevio.stub.StubServer
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The mail app as vera, with gleb and boris on the other side over HTTP (the mail stub, Basic auth). */
@RunWith(RobolectricTestRunner::class)
class MailTest {
    @get:Rule val rule = appComposeRule()
    private val state = FenlevioApp.state()
    private val ctx = RuntimeEnvironment.getApplication()

    /**
     * A matcher on whole text by default, or on a substring when sub is set.
     */
    private fun m(t: String, sub: Boolean = false): SemanticsMatcher = hasText(t, substring = sub)
    /**
     * With gone set, it waits until no node matches; otherwise until at least one does.
     */
    private fun waitFor(m: SemanticsMatcher, gone: Boolean = false) =
        rule.waitUntil(20_000) { rule.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() != gone }
    private fun tap(t: String, sub: Boolean = false) { waitFor(m(t, sub)); rule.onAllNodes(m(t, sub))[0].performClick() }
    /**
     * Editable fields are picked by their position in the semantics tree, so the indexes depend on
     * the screen's layout.
     */
    private fun type(i: Int, text: String) = rule.onAllNodes(hasSetTextAction())[i].performTextInput(text)
    /**
     * The item is clicked only inside a popup, through its OnClick action.
     */
    private fun menu(item: String) = (hasText(item) and hasAnyAncestor(isPopup())).let { waitFor(it); rule.onNode(it).performSemanticsAction(SemanticsActions.OnClick) }

    private fun box(token: String, folder: String) = mail(token, "GET", "messages?folder=$folder").getJSONArray("messages")
        .let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
    private fun arrives(token: String, folder: String, subject: String): JSONObject {
        // Polls the folder until the subject appears, then reads the folder again and returns the
        // first letter with that subject.
        rule.waitUntil(20_000) { box(token, folder).any { it.getString("subject") == subject } }
        return box(token, folder).first { it.getString("subject") == subject }
    }

    /** vera's socket closes with the test: left open, it would keep her online for the tests after. */
    @After fun closeSocket() = state.stopRealtime()

    @Test fun composeReplyForwardRulesSpamDeleteSearchAndFailedSend() {
        runBlocking { state.auth.login("vera", "vera-pass") }
        // vera's own token, used to read her folders directly.
        val me = state.session.accessToken
        val gleb = StubUser("gleb"); val boris = StubUser("boris")
        val events = CopyOnWriteArrayList<JSONObject>()
        // gleb's socket collects events on another thread, hence the concurrent list.
        val socket = gleb.socket { events += JSONObject(it) }
        val n = System.nanoTime()
        val subject = "Отчёт $n"
        val src = File(ctx.filesDir, "report-$n.txt").apply { writeText("цифры $n") }
        state.pendingOpenApp.value = "mail"
        resetFileProviderRoots()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            tap("Позже")
            // новое письмо с копией и вложением
            tap("+")
            // Fields 0, 1, 3 and 4 are filled; field 2 stays empty.
            type(0, "gleb@example.org"); type(1, "boris@example.org"); type(3, subject); type(4, "Текст $n")
            tap("📎")
            // Answers the attachment picker with RESULT_OK and the file's Uri.
            scenario.onActivity { a -> shadowOf(a).let { it.receiveResult(it.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(src))) } }
            waitFor(m("📎 report-$n.txt", sub = true))
            tap("Отправить")
            val got = arrives(gleb.token, "INBOX", subject)
            arrives(boris.token, "INBOX", subject)
            val att = mail(gleb.token, "GET", "attachment?folder=INBOX&id=${got.getString("id")}&idx=0")
            // Flag 0 is Base64.DEFAULT; the decoded bytes must equal the file's text.
            assertEquals("цифры $n", String(android.util.Base64.decode(att.getString("b64"), 0)))
            rule.waitUntil(10_000) { events.any { it.optString("type") == "new_mail" && it.optString("subject") == subject } }

            // ответ gleb — тред из «Отправленных» открывается с обоими письмами; быстрый ответ
            mail(gleb.token, "POST", "send", JSONObject().put("to", "vera@example.org").put("subject", "Re: $subject").put("body", "Ответ $n"))
            tap("Отправленные")
            // The inbox count of one marks gleb's reply as arrived before the thread is opened
            // from «Отправленные».
            waitFor(m("Входящие 1")); tap(subject)
            waitFor(m("Текст $n")); waitFor(m("Ответ $n"))
            // вложение открывается во внешнем приложении из кэша
            tap("📎 report-$n.txt"); tap("(1 КБ)", sub = true)
            rule.waitUntil(10_000) {
                var view = false
                // Drains every activity started from the shadow until it returns null, looking for
                // an ACTION_VIEW; the flag is set inside onActivity, which runs on the main
                // thread.
                scenario.onActivity { a -> view = generateSequence { shadowOf(a).nextStartedActivity }.any { it.action == Intent.ACTION_VIEW } }
                view
            }
            // The opened attachment was written into the cache directory under its own name.
            assertEquals("цифры $n", File(ctx.cacheDir, "report-$n.txt").readText())
            tap("Закрыть")
            type(0, "Ещё $n"); tap("Отправить")
            waitFor(m("Ещё $n"))
            // Index 2 is the third letter in gleb's thread: the original, his reply, then the
            // quick reply.
            assertEquals("Ещё $n", mail(gleb.token, "GET", "thread?folder=INBOX&id=${got.getString("id")}").getJSONArray("messages").getJSONObject(2).getString("body"))

            // пересылка
            tap("⋮"); menu("Переслать"); waitFor(m("Fwd: $subject"))
            type(0, "boris@example.org"); tap("Отправить")
            // The forwarded letter's plain body must include the original text.
            assertTrue(arrives(boris.token, "INBOX", "Fwd: $subject").let { mail(boris.token, "GET", "messages/${it.getString("id")}?folder=INBOX") }
                .getString("body_plain").contains("Текст $n"))
            tap("‹")

            // правило: письма от gleb — в «Спам»
            tap("Правила"); type(0, "gleb"); tap("Спам"); tap("Добавить правило")
            // The wait holds until the rule appears in the list with its condition and target
            // folder.
            waitFor(m("От содержит «gleb» → Спам"))
            mail(gleb.token, "POST", "send", JSONObject().put("to", "vera@example.org").put("subject", "Правило $n").put("body", "в спам"))
            // The rule is checked on the server: gleb's next letter lands in vera's Junk folder.
            arrives(me, "Junk", "Правило $n")
            tap("‹")

            // в спам из открытого письма
            mail(boris.token, "POST", "send", JSONObject().put("to", "vera@example.org").put("subject", "Лишнее $n").put("body", "—"))
            tap("Входящие", sub = true); tap("Re: $subject"); tap("⋮"); menu("В спам")
            // Moving to spam from an open letter puts it in Junk on the server.
            arrives(me, "Junk", "Re: $subject")

            // удаление непрочитанного из меню строки снимает его со счётчика «Входящих»
            waitFor(m("Входящие 1")); waitFor(m("Лишнее $n")); rule.onAllNodes(m("Лишнее $n"))[0].performTouchInput { longClick() }
            menu("Удалить")
            // Deleting the unread letter removes the count, leaving only the plain «Входящие»
            // label.
            waitFor(m("Входящие 1"), gone = true); waitFor(m("Входящие"))

            // удаление из меню строки; перечитывание «Входящих» после «В спам» список «Отправленных» уже не перезаписывает
            tap("Отправленные"); waitFor(m("Fwd: $subject"))
            rule.onAllNodes(m("Fwd: $subject"))[0].performTouchInput { longClick() }
            menu("Удалить")
            waitFor(m("Fwd: $subject"), gone = true)
            // The deletion is checked in vera's Sent folder on the server as well.
            assertTrue(box(me, "Sent").none { it.getString("subject") == "Fwd: $subject" })

            // поиск
            type(0, "Правило $n")
            // Results are matched by the «Спам · » substring, which marks a hit from the spam
            // folder.
            waitFor(m("Спам · ", sub = true))
            // Clearing the search field returns the list to the folder view.
            rule.onAllNodes(hasSetTextAction())[0].performTextReplacement("")

            // отправка с ошибкой сервера — строка «Не отправлено»
            tap("+"); type(0, "nobody$n@example.org"); type(3, "Сбой $n"); tap("Отправить")
            waitFor(m("Не отправлено: Адрес не найден: nobody$n@example.org"))
            val failed = shadowOf(ctx.getSystemService(android.app.NotificationManager::class.java)).allNotifications
                .single { it.extras.getString(android.app.Notification.EXTRA_TITLE) == "Письмо не отправлено" }
            // The notification's content intent carries open_app set to "mail".
            assertEquals("mail", shadowOf(failed.contentIntent).savedIntent.getStringExtra("open_app"))   // the failed send's notification opens mail
            // ✕ dismisses the failed row, and the wait holds until it is gone.
            tap("✕"); waitFor(m("Не отправлено", sub = true), gone = true)
        }
        socket.close(1000, null)
    }

    @Test fun aMailboxOfMoreThanAPageShowsItsOldestMailAfterScrolling() {
        // "p" plus the last seven digits of the nanosecond clock gives a fresh login on the shared
        // server.
        val login = "p" + System.nanoTime().toString().takeLast(7)
        val me = newStubUser(login)
        me.call("PATCH", "/api/v2/auth/profile", JSONObject().put("email", "$login@example.org"))   // свой ящик, 35 писем в нём
        // %02d gives «Письмо 01» to «Письмо 35», so the whole-text match on «Письмо 01» cannot hit
        // «Письмо 10» to «Письмо 19».
        for (i in 1..35) mail(me.token, "POST", "send", JSONObject().put("to", "$login@example.org").put("subject", "Письмо %02d".format(i)).put("body", "—"))
        runBlocking { state.auth.login(login, "$login-pass") }
        state.pendingOpenApp.value = "mail"
        ActivityScenario.launch(MainActivity::class.java).use {
            // The test expects «Письмо 35» on the first page and «Письмо 01» only after more are
            // loaded.
            tap("Позже"); waitFor(m("Письмо 35"))
            // первая страница — 30 писем; у её конца подгружается вторая
            rule.onNode(hasScrollToIndexAction()).performScrollToIndex(29)
            // Scrolling to index 34 throws until the list holds 35 rows; runCatching turns each
            // failure into another try.
            rule.waitUntil(20_000) { runCatching { rule.onNode(hasScrollToIndexAction()).performScrollToIndex(34) }.isSuccess }
            waitFor(m("Письмо 01"))
        }
    }

    companion object {
        /**
         * Starts the shared stub server before any test in the class runs.
         */
        @JvmStatic @BeforeClass fun stub() { StubServer.startOnce() }
    }
}
