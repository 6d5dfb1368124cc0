/*
 * Runs the chat screen end to end under Robolectric against the stub server, with anna as the app
 * user and boris as a StubUser acting over HTTP and a socket. Each test logs anna in, seeds chats
 * and messages through the server and launches MainActivity with the chat already chosen in
 * state.pendingOpenChatId. UI steps go through helpers that wait up to 10 s for a text to appear
 * or vanish before acting. Effects on the server side are checked by polling boris's socket events
 * or the messages endpoint with until, which lets the app's main thread run between checks.
 */
package dev.fenlevio.app

import android.Manifest
import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.text.TextLayoutResult
import androidx.test.core.app.ActivityScenario
import androidx.test.espresso.Espresso
import dev.fenlevio.app.data.Attachment
import dev.fenlevio.stub.StubServer
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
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
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** The conversation between two seeded users: history and older pages, send, read marks, message actions, files, voice, sheets. */
@RunWith(RobolectricTestRunner::class)
class ChatTest {
    /**
     * Every node query, wait and input in this class goes through this rule.
     */
    @get:Rule val rule = appComposeRule()
    /**
     * App-wide state that the tests both write (pendingOpenChatId before launch) and read (status,
     * audio, chatPrefs) to check what the UI did.
     */
    private val state = FenlevioApp.state()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The last six digits of the nanosecond clock, for example 48213377901 becomes "377901". It is
     * appended to every text the test posts, so matches never hit rows that other tests left on
     * the shared stub server.
     */
    private val tag = System.nanoTime().toString().takeLast(6)

    /**
     * fetchSemanticsNodes reads the current tree without waiting, so callers wrap this check in
     * waitUntil.
     */
    private fun has(m: SemanticsMatcher) = rule.onAllNodes(m).fetchSemanticsNodes().isNotEmpty()
    /**
     * waitUntil throws a timeout after 10 s, so a text that never shows fails the test here rather
     * than at a later assertion.
     */
    private fun shown(t: String) = rule.waitUntil(10_000) { has(hasText(t)) }
    private fun gone(t: String) = rule.waitUntil(10_000) { !has(hasText(t)) }
    /** A click by the node's action where it has one (it may lie outside the list's viewport), else a touch. */
    private fun tap(t: String) {
        // Idling after the text appears means the node fetched next comes from a settled tree, not
        // from one still being recomposed.
        shown(t); rule.waitForIdle()
        // The first match is taken because some texts show more than once, such as a quoted
        // message and its quote.
        val n = rule.onAllNodesWithText(t)[0]
        // Invoking OnClick calls the click handler directly with no touch, so it works for rows
        // scrolled out of view; performClick injects a touch at the node's centre and needs the
        // node on screen.
        if (SemanticsActions.OnClick in n.fetchSemanticsNode().config) n.performSemanticsAction(SemanticsActions.OnClick) else n.performClick()
    }
    private fun menu(row: String, item: String) {
        shown(row); rule.waitForIdle()
        // The long press goes through the OnLongClick action rather than a gesture, so the row
        // need not be in the viewport.
        rule.onAllNodesWithText(row)[0].performSemanticsAction(SemanticsActions.OnLongClick)
        // Limiting the match to nodes inside a popup stops an item label from matching message
        // text with the same words.
        val n = hasText(item) and hasAnyAncestor(isPopup())
        rule.waitUntil(10_000) { has(n) }
        rule.onNode(n).performSemanticsAction(SemanticsActions.OnClick)
        // Waiting for the menu to close keeps its item from matching the caller's next lookup.
        rule.waitUntil(10_000) { !has(n) }
    }
    /** Waits for a condition outside the UI, letting the app's main-thread work run meanwhile. */
    private fun until(cond: () -> Boolean) = rule.waitUntil(10_000) { rule.waitForIdle(); cond() }
    /**
     * Asks the node's GetTextLayoutResult action to fill the list with its layout, then reads the
     * colour of the first result's text style; the !! expects a text node, which carries that
     * action.
     */
    private fun colorOf(t: String) = mutableListOf<TextLayoutResult>()
        .also { rule.onAllNodesWithText(t)[0].fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(it) }[0].layoutInput.style.color
    /**
     * onNode requires exactly one editable field on screen; the text replaces whatever the field
     * held, which is why an edit can send corrected text after «Изменить».
     */
    private fun send(text: String) { rule.onNode(hasSetTextAction()).performTextReplacement(text); tap("➤") }
    private fun post(user: StubUser, chatId: String, text: String) =
        JSONObject(user.call("POST", "/api/v2/chats/$chatId/messages", JSONObject().put("content", text)))
    /**
     * limit=1000 returns the whole of a chat seeded with 100 messages; the array becomes a list in
     * the order the server sent it.
     */
    private fun messages(user: StubUser, chatId: String) = JSONArray(user.call("GET", "/api/v2/chats/$chatId/messages?limit=1000"))
        .let { a -> List(a.length()) { a.getJSONObject(it) } }

    /** Anna logged in, the app started with [chatId] open, the update offer set aside. */
    private fun open(chatId: String): ActivityScenario<MainActivity> {
        // Set before launch so that MainActivity opens this chat directly instead of the chat
        // list.
        state.pendingOpenChatId.value = chatId
        resetFileProviderRoots()
        return ActivityScenario.launch(MainActivity::class.java).also {
            // The update dialog is waited for only after the connection reports "online".
            rule.waitUntil(10_000) { state.status.value == "online" }
            // «Позже» is matched only inside a dialog, so the same word elsewhere cannot be
            // clicked by mistake.
            val later = hasText("Позже") and hasAnyAncestor(isDialog())
            rule.waitUntil(10_000) { has(later) }
            rule.onNode(later).performClick()
        }
    }

    private fun login() {
        runBlocking { state.auth.login("anna", "anna-pass") }
        state.refreshModulesFromSession()
    }

    @Test fun historySendReadEditCopyPinDeleteAndReply() {
        val boris = StubUser("boris")
        login()
        val chat = runBlocking { state.chats.createDirectChat(boris.id) }
        boris.call("POST", "/api/v2/chats", JSONObject().put("type", "p2p").put("member_ids", JSONArray().put(state.myUserId)))
        // 100 messages are more than the first page, so message 1 is missing until older pages
        // load.
        for (i in 1..100) post(boris, chat.id, "старое $tag $i")
        // The socket callback adds events from another thread while the test thread reads them, so
        // the list must tolerate concurrent access.
        val heard = CopyOnWriteArrayList<JSONObject>()
        val socket = boris.socket { heard += JSONObject(it) }
        // Returns null until an event of that type arrives for this chat, which makes it usable as
        // an until condition.
        fun event(type: String) = heard.firstOrNull { it.optString("type") == type && it.optString("chat_id") == chat.id }
        open(chat.id).use {
            // the last page first; scrolling to the top loads the older ones
            shown("старое $tag 100")
            // hasText matches the whole text by default, so "… 1" does not match "… 10" or "…
            // 100"; only message 1 itself would make this fail.
            assertFalse(has(hasText("старое $tag 1")))
            rule.waitUntil(20_000) {
                // Each scroll to the top may bring in one more page, so the scroll is repeated
                // until message 1 is present or 20 s pass.
                rule.onNode(hasScrollToIndexAction()).performScrollToIndex(0)
                has(hasText("старое $tag 1"))
            }

            // a sent text shows once (the pending bubble gives way to the server's message) and reaches Boris
            send("привет $tag")
            // A count of exactly one shows that the pending bubble was replaced by the server's
            // message rather than shown next to it.
            rule.waitUntil(10_000) { rule.onAllNodesWithText("привет $tag").fetchSemanticsNodes().size == 1 && !has(hasText("⏳ отправка…")) }
            until { event("new_message")?.getJSONObject("message")?.optString("content") == "привет $tag" }
            // The until above has already seen this event, so the !! cannot hit null here.
            val sent = event("new_message")!!.getJSONObject("message")
            // No double tick can appear before boris reads anything.
            assertFalse(has(hasText("✓✓")))
            // Boris marks the chat read up to the sequence number of anna's message, which should
            // turn her tick into ✓✓.
            boris.call("POST", "/api/v2/chats/${chat.id}/read", JSONObject().put("sequence", sent.getInt("sequence")))
            shown("✓✓")

            menu("привет $tag", "Изменить")
            send("привет исправлено $tag")
            gone("привет $tag")
            shown("привет исправлено $tag")
            until { event("message_edited") != null }
            // The edit is checked from boris's side, through the is_edited flag on the same
            // message id.
            assertTrue(messages(boris, chat.id).first { it.getString("id") == sent.getString("id") }.getBoolean("is_edited"))

            menu("привет исправлено $tag", "Копировать")
            assertEquals("привет исправлено $tag", app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString())

            // pinned: the bar shows it; holding the bar for 600 ms unpins it
            menu("привет исправлено $tag", "Закрепить")
            shown("📌 привет исправлено $tag")
            // Only the finger-down is sent here; the hold lasts until the up below.
            rule.onNodeWithText("📌 привет исправлено $tag").performTouchInput { down(center) }
            // The unpin is awaited in the local chat preferences while the finger is still down.
            until { state.chatPrefs.pinnedMsgsFor(chat.id).isEmpty() }
            // The finger is lifted through the list node, since the pin bar may no longer exist
            // once unpinned.
            rule.onNode(hasScrollToIndexAction()).performTouchInput { up() }
            gone("📌 привет исправлено $tag")

            menu("привет исправлено $tag", "Удалить")
            gone("привет исправлено $tag")
            // A deleted message leaves this placeholder in place of its text.
            shown("Сообщение удалено")
            until { event("message_deleted") != null }

            // a reply carries the quote; tapping the quote jumps back to the quoted message
            rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("старое $tag 30"))
            menu("старое $tag 30", "Ответить")
            send("ответ $tag")
            shown("ответ $tag")
            gone("⏳ отправка…")
            // After the reply, the text shows twice: in the original row and in the reply's quote
            // lower down, which onLast picks. Clicking the quote scrolls away from the reply and
            // back to message 30.
            rule.onAllNodesWithText("старое $tag 30").onLast().performSemanticsAction(SemanticsActions.OnClick)   // the quote
            gone("ответ $tag")
            shown("старое $tag 30")
        }
        // 1000 is the normal WebSocket close code.
        socket.close(1000, null)
    }

    @Test fun groupVoiceForwardFileProfileAndReceipts() {
        val boris = StubUser("boris")
        login()
        val group = runBlocking { state.chats.createGroup("Группа $tag", listOf(boris.id)) }
        // A second group serves only as the forwarding target.
        val target = runBlocking { state.chats.createGroup("Цель $tag", listOf(boris.id)) }
        post(boris, group.id, "от Бориса $tag")
        val voiceUrl = "/media/$tag/voice.m4a"
        // The same voice URL is reused below, so both bubbles point at one recording.
        post(boris, group.id, Attachment.build("audio", "voice.m4a", voiceUrl, dur = 3))
        // Registers a 3000 ms duration for the voice URL with Robolectric's media player shadow;
        // without a registered entry the shadow player rejects the data source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Attachment.absoluteUrl(voiceUrl)), ShadowMediaPlayer.MediaInfo(3000, 0))
        open(group.id).use { scenario ->
            shown("от Бориса $tag")
            // a received voice message plays through the shared player
            tap("▶")
            shown("⏸")
            // While the voice plays, the shared player holds a non-empty id.
            assertTrue(state.audio.playingId.value.isNotEmpty())
            tap("⏸")
            shown("▶")

            // the same voice sent again is one row of the materials sheet
            post(boris, group.id, Attachment.build("audio", "voice.m4a", voiceUrl, dur = 3))
            // A 3-second voice is labelled 0:03, and the wait holds until both bubbles are shown.
            rule.waitUntil(10_000) { rule.onAllNodesWithText("🎤 0:03").fetchSemanticsNodes().size == 2 }
            // The length label must use the same colour as Boris's plain text bubble.
            assertEquals(colorOf("от Бориса $tag"), colorOf("🎤 0:03"))   // the length in the bubble's text colour
            tap("🗂")
            // Two messages with the same URL give one row in the materials sheet, so the count is
            // 1.
            shown("Голосовые · 1")
            Espresso.pressBack()
            gone("Голосовые · 1")

            menu("от Бориса $tag", "Переслать")
            tap("Цель $tag")
            // A forwarded message's content ends with a line break followed by the original text.
            until { messages(boris, target.id).any { it.getString("content").endsWith("\nот Бориса $tag") } }
            // The forwarded text also names the original sender.
            assertTrue(messages(boris, target.id).last().getString("content").contains("Борис Иванов"))

            // a picked file goes up as an attachment and opens through the FileProvider
            val bytes = "файл $tag".toByteArray()
            val src = File(app.filesDir, "doc-$tag.txt").apply { writeBytes(bytes) }
            tap("📎")
            scenario.onActivity { a ->
                val sh = shadowOf(a)
                // Answers the picker: the intent the screen started for a result gets RESULT_OK
                // with the file's Uri, as a system picker would reply.
                sh.receiveResult(sh.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(src)))
            }
            shown("📎 doc-$tag.txt")
            // The upload is finished once the pending marker is gone.
            gone("⏳ отправка…")
            tap("📎 doc-$tag.txt")
            // The ACTION_VIEW intent is peeked in the loop and taken only once it is there, so
            // other started activities are not consumed early.
            until { shadowOf(app).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
            val view = shadowOf(app).nextStartedActivity
            assertEquals("${app.packageName}.fileprovider", view.data!!.authority)
            // Reading through the content resolver proves the FileProvider Uri serves the same
            // bytes that were picked.
            assertArrayEquals(bytes, app.contentResolver.openInputStream(view.data!!)!!.readBytes())

            // voice: hold the mic, release, and the recording goes up as an audio attachment
            shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
            rule.onNodeWithText("🎤").performTouchInput { down(center) }
            // The recording label carries more text after «● Запись», so it is matched as a
            // substring.
            rule.waitUntil(10_000) { has(hasText("● Запись", substring = true)) }
            rule.onNodeWithText("🎤").performTouchInput { up() }
            until {
                // parse gives null for plain text, and == true turns that into false; the voice_
                // prefix tells the new recording apart from Boris's voice.m4a.
                messages(boris, group.id).any { m -> Attachment.parse(m.getString("content"))?.let { it.kind == "audio" && it.name.startsWith("voice_") } == true }
            }

            // the sender's name opens the profile sheet; «Чат» opens the direct chat
            tap("Борис Иванов")
            tap("Чат")
            // The group title going away shows that the direct chat replaced the group screen.
            gone("Группа $tag")
            shown("Борис Иванов")
            // Back goes through the activity's dispatcher, and the group is then reopened from the
            // list.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            tap("Группа $tag")

            // Boris's read mark, and the receipts sheet lists him
            send("групповое $tag")
            until { messages(boris, group.id).any { it.getString("content") == "групповое $tag" } }
            // This takes the last message's sequence, which is anna's text since nothing was
            // posted after it.
            val seq = messages(boris, group.id).last().getInt("sequence")
            boris.call("POST", "/api/v2/chats/${group.id}/read", JSONObject().put("sequence", seq))
            shown("✓✓")
            // onLast picks the newest ✓✓, which belongs to the message just sent.
            rule.onAllNodesWithText("✓✓").onLast().performClick()
            shown("Статус сообщения")
            // The receipts sheet counts one reader, Boris.
            shown("Прочитали · 1")
        }
    }

    companion object {
        /**
         * Starts the shared stub server before any test in the class runs.
         */
        @JvmStatic @BeforeClass fun stub() { StubServer.startOnce() }
    }
}
