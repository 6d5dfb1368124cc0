package dev.fenlevio.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import dev.fenlevio.app.data.AppMode
import dev.fenlevio.app.data.SeafileApi
import dev.fenlevio.stub.StubServer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The files app against the Seafile stub, from its login to the delete of a file. */
@RunWith(RobolectricTestRunner::class)
class SeaFileTest {
    // корутины экрана продолжаются в главном потоке, как в приложении, а не в потоке запроса
    @get:Rule val rule = appComposeRule(kotlinx.coroutines.test.StandardTestDispatcher())
    private val state = FenlevioApp.state()
    private val ctx = RuntimeEnvironment.getApplication()

    private fun m(t: String, inDialog: Boolean = false, substring: Boolean = false): SemanticsMatcher =
        hasText(t, substring).let { if (inDialog) it and hasAnyAncestor(isDialog()) else it }
    private fun waitFor(m: SemanticsMatcher, gone: Boolean = false) =
        rule.waitUntil(20_000) { rule.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() != gone }
    /** Waits until the control is enabled too: a tag chip shows before its dialog's busy ends, and ignores taps until then. */
    private fun tap(t: String, inDialog: Boolean = false) { val n = m(t, inDialog) and isEnabled(); waitFor(n); rule.onAllNodes(n)[0].performClick() }
    private fun field() = (hasSetTextAction() and hasAnyAncestor(isDialog())).let { waitFor(it); rule.onNode(it) }
    private fun menu(row: String, item: String) {
        waitFor(m(row)); rule.onAllNodes(m(row))[0].performTouchInput { longClick() }
        val n = hasText(item) and hasAnyAncestor(isPopup())   // the menu may reach below the screen: click by its action
        waitFor(n); rule.onNode(n).performSemanticsAction(SemanticsActions.OnClick)
    }
    private fun pick(lib: String, dir: String?) {
        tap(lib, true)
        if (dir != null) tap(dir, true)
        waitFor(m("Сюда", true) and isEnabled())   // пока список грузится, кнопка выключена
        tap("Сюда", true); waitFor(isDialog(), gone = true)
    }

    @Test fun filesFromLoginToDelete() {
        runBlocking { state.auth.login("anna", "anna-pass") }
        state.refreshModulesFromSession()
        state.chatPrefs.setStr("sf_token", "")
        state.pendingOpenApp.value = "seafile"
        val lib = "Проект ${System.nanoTime()}"
        val bytes = "отчёт ${System.nanoTime()}".toByteArray()
        resetFileProviderRoots()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            waitFor(m("Вход в «Файлы»: учётная запись Seafile"))
            tap("Позже", true)   // the update offer (stub: version_code 2)
            val fields = rule.onAllNodes(hasSetTextAction())
            fields[0].performTextInput("anna@example.org")
            fields[1].performTextInput("anna-pass")
            tap("Войти")
            tap("+"); field().performTextInput(lib); tap("Создать")
            tap(lib)
            tap("+"); field().performTextInput("Папка"); tap("Создать")
            waitFor(m("Папка"))

            // upload through the system picker, then open it: the bytes come back into the cache
            val src = File(ctx.filesDir, "report.txt").apply { writeBytes(bytes) }
            tap("⤒")
            scenario.onActivity { a ->
                val sh = shadowOf(a)
                sh.receiveResult(sh.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(src)))
            }
            tap("report.txt")
            val cached = File(ctx.cacheDir, "report.txt")
            rule.waitUntil(20_000) { cached.exists() && cached.readBytes().contentEquals(bytes) }

            menu("report.txt", "Переименовать"); field().performTextReplacement("b.txt"); tap("Сохранить")
            menu("b.txt", "Отметить"); waitFor(m("★"))
            menu("b.txt", "Общий доступ")
            val linkNode = m("/f/", inDialog = true, substring = true).also { waitFor(it) }
            val link = rule.onNode(linkNode).fetchSemanticsNode().config[SemanticsProperties.Text].joinToString("")
            tap("Отмена", true)

            menu("b.txt", "Теги"); field().performTextInput("Важно"); tap("Создать тег"); tap("Важно", true)
            val api = SeafileApi(state.chatPrefs.getStr("sf_token"))
            val rid = api.repos().first { it.name == lib }.id
            rule.waitUntil(20_000) { api.fileTags(rid, "/b.txt").map { it.optString("tag_name") } == listOf("Важно") }
            tap("Отмена", true)
            menu("b.txt", "История"); waitFor(m("Анна Смирнова", true, substring = true)); tap("Закрыть", true)

            // move into the folder, then copy it back to the library's root
            menu("b.txt", "Переместить"); pick(lib, "Папка"); waitFor(m("b.txt"), gone = true)
            tap("Папка"); menu("b.txt", "Копировать"); pick(lib, null)
            tap("‹"); waitFor(m("b.txt"))

            // decoy mode shows only the marked file
            menu("b.txt", "Показывать в двойном дне")
            rule.runOnIdle { state.markUnlocked(AppMode.DECOY) }
            waitFor(m("Папка"), gone = true); waitFor(m("b.txt"))
            rule.runOnIdle { state.markUnlocked(AppMode.NORMAL) }

            menu("b.txt", "Удалить"); tap("Удалить", true); waitFor(m("b.txt"), gone = true)
            tap("Папка"); waitFor(m("b.txt"))

            // the link (it followed the file into the folder) is in the library's links
            tap("‹"); tap("‹"); menu(lib, "Ссылки"); waitFor(m(link, true))
        }
    }

    companion object {
        @JvmStatic @BeforeClass fun stub() { StubServer.startOnce() }
    }
}
