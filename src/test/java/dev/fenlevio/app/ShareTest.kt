/*
 * Starts MainActivity with an ACTION_SEND intent that carries a PNG and a text, picks the only
 * chat in the picker, then reads that chat's messages through the other member's HTTP API. It also
 * checks the cleanup: the app's copy of the shared image must be deleted and pendingShare cleared
 * once both parts have been sent. The stub server starts once per JVM and keeps its data between
 * tests, so every name gets a unique suffix.
 */
package dev.fenlevio.app

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import dev.fenlevio.app.data.Attachment
import dev.fenlevio.stub.StubServer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Share into the app: an image and a text from another app go to the chosen chat. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1000dp")
class ShareTest {
    // корутины экрана продолжаются на главном потоке, как в приложении (после отправки показывается тост)
    @get:Rule val rule = appComposeRule(kotlinx.coroutines.test.StandardTestDispatcher())
    private val state = FenlevioApp.state()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The last seven digits of nanoTime make the new login and file name unique on the shared
     * stub.
     */
    private val n = System.nanoTime().toString().takeLast(7)

    /**
     * Polls until at least one node shows the text, or with gone = true until none does. It fails
     * after 15 seconds.
     */
    private fun waitFor(text: String, gone: Boolean = false) =
        rule.waitUntil(15_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() != gone }

    @Test fun sharedImageAndTextReachTheChosenChatAndTheCopyIsDeletedAfterBoth() {
        // a new user whose only chat is the one with boris, so it is on the first screen of the picker
        val login = "s$n"
        val boris = StubUser("boris")
        // The fresh user opens a p2p chat with the second user. Its id is kept for reading the
        // messages back as that second user.
        val chat = JSONObject(newStubUser(login).call("POST", "/api/v2/chats", JSONObject().put("type", "p2p").put("member_ids", JSONArray().put(boris.id)))).getString("id")
        runBlocking { state.auth.login(login, "$login-pass") }
        val src = File(app.filesDir, "photo-$n.png").apply { writeBytes(byteArrayOf(1, 2, 3, 4)) }
        val share = Intent(app, MainActivity::class.java).setAction(Intent.ACTION_SEND).setType("image/png")
            .putExtra(Intent.EXTRA_TEXT, "Смотри $n").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(src))
        ActivityScenario.launch<MainActivity>(share).use {
            // The update offer dialog comes first; the match is limited to dialog nodes because
            // the same text could appear elsewhere.
            waitFor("Позже"); rule.onNode(hasText("Позже") and hasAnyAncestor(isDialog())).performClick()
            waitFor("Отправить в…")
            // The copy is captured while the picker is open, since pendingShare is null after
            // sending.
            val copy = state.pendingShare.value!!.imageFile!!
            waitFor("Борис Иванов"); rule.onNode(hasText("Борис Иванов")).performClick()
            waitFor("Отправить в…", gone = true)
            // Reads the contents of all messages in the chat, in the order the stub returns them.
            val sent = JSONArray(boris.call("GET", "/api/v2/chats/$chat/messages")).let { a -> List(a.length()) { a.getJSONObject(it).getString("content") } }
            // Exactly two messages: the image was sent first, as an attachment, and the text
            // second, as plain content.
            assertEquals(2, sent.size)
            assertEquals("image", Attachment.parse(sent[0])!!.kind)
            assertEquals("Смотри $n", sent[1])
            // The app's copy of the image is gone once both messages have been sent.
            assertFalse(copy.exists())
            assertNull(state.pendingShare.value)
        }
    }

    companion object {
        @JvmStatic @BeforeClass fun stub() { StubServer.startOnce() }
    }
}
