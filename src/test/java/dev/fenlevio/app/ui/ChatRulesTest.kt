/*
 * Robolectric tests that pin down how chat text is built and read back: reply quotes and forwards
 * go through withReplyQuote/withForward and come back apart through parseDecorated, attachments
 * and system lines are built and parsed by their own helpers, and ChatScreenCollector matches
 * realtime events against pending bubbles. Every test shares one group chat, "c1", and a members
 * map that only knows "b". The last test starts the stub server before it takes
 * FenlevioApp.state() for the collector.
 */
package dev.fenlevio.app.ui

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import dev.fenlevio.app.FenlevioApp
import dev.fenlevio.app.data.Attachment
import dev.fenlevio.app.data.ChatSummary
import dev.fenlevio.app.data.Config
import dev.fenlevio.app.data.Member
import dev.fenlevio.app.data.Message
import dev.fenlevio.app.data.SystemMessage
import dev.fenlevio.stub.StubServer
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the conversation rests on: the quote format, attachments, system lines and pending bubbles. */
@RunWith(RobolectricTestRunner::class)
class ChatRulesTest {
    /**
     * The id "c1" matches the chat id that msg gives every message, so the collector accepts
     * those; "c2" later stands for a foreign chat.
     */
    private val chat = ChatSummary("c1", "group", "Группа", "", "", "", "", 0, 0, listOf("me", "b"))
    /**
     * Only "b" has a Member, so a quote or forward of b's message is named "Борис".
     */
    private val members = mapOf("b" to Member("b", "boris", "Борис"))
    private fun msg(id: String, sender: String, content: String, seq: Int = 1) = Message(id, "c1", sender, content, "text", seq, "")

    /**
     * parseDecorated returns Decorated(quote JSON, forwarded-from name, body), as the asserts
     * below show.
     */
    @Test fun quoteAndForwardRoundTrip() {
        val quoted = msg("m7", "b", "первая строка\nвторая")
        val reply = withReplyQuote("me", members, chat, mutableStateOf(quoted), "ответ\nв две строки")
        val d = parseDecorated(reply)
        assertEquals("ответ\nв две строки", d.body)
        // The quoted text has its line break turned into a space, while the reply body keeps its
        // own.
        JSONObject(d.quote).let { assertEquals(listOf("m7", "Борис", "первая строка вторая"), listOf(it.getString("id"), it.getString("name"), it.getString("text"))) }
        // With no message being replied to, the text passes through unchanged.
        assertEquals(reply, withReplyQuote("me", members, chat, mutableStateOf(null), reply))
        // a forward keeps the body, drops the quote, and names the original author, also when forwarded again
        val fwd = withForward(msg("m8", "b", reply), members)
        assertEquals(Decorated("", "Борис", "ответ\nв две строки"), parseDecorated(fwd))
        // Forwarding a forward again, even by "me", gives the same string, so the first author
        // stays "Борис".
        assertEquals(fwd, withForward(msg("m9", "me", fwd), members))
        // an attachment behind a quote is found again; broken or plain text stays as it is
        val att = Attachment.build("file", "a.pdf", "/media/a.pdf")
        assertEquals("a.pdf", Attachment.parse(parseDecorated(withReplyQuote("me", members, chat, mutableStateOf(quoted), att)).body)!!.name)
        // A quote prefix followed by text that is not JSON is not split, and the whole string
        // becomes the body.
        assertEquals(Decorated("", "", "[[quote]]не json\nтекст"), parseDecorated("[[quote]]не json\nтекст"))
        assertEquals(Decorated("", "", "просто"), parseDecorated("просто"))
    }

    @Test fun attachmentBuildAndParse() {
        val p = Attachment.parse(Attachment.build("audio", "v.m4a", "/media/x/v.m4a", dur = 3))!!
        // A relative path gets Config.MEDIA_BASE in front of it; dur = 3 appears as the last
        // field.
        assertEquals(Attachment.Parsed("audio", "v.m4a", Config.MEDIA_BASE + "/media/x/v.m4a", "", 3), p)
        // When no dur is given, no "dur" key is written.
        assertEquals(false, Attachment.build("image", "a.png", "https://h/a.png").contains("dur"))
        // Without a "kind", it is taken from the URL's extension, here ".JPG" before a query
        // string.
        assertEquals("image", Attachment.parse(Attachment.PREFIX + """{"url":"https://h/x/B.JPG?s=1"}""")!!.kind)
        // Without a URL, the attachment does not parse.
        assertNull(Attachment.parse(Attachment.PREFIX + """{"name":"a.png"}"""))
        assertNull(Attachment.parse("текст"))
        // The MIME type decides first; for application/octet-stream the ".ogg" extension still
        // gives "audio".
        assertEquals(listOf("image", "audio", "video", "file", "audio"),
            listOf(kindForFile("a", "image/png"), kindForFile("a", "audio/mp4"), kindForFile("a", "video/mp4"), kindForFile("a.pdf", "application/pdf"), kindForFile("a.ogg", "application/octet-stream")))
    }

    @Test fun systemMessageParseAndRender() {
        val (a, d) = SystemMessage.parse(SystemMessage.build("timer", 7))!!
        // true selects the wording for one's own action ("Вы…"); 7 is the number of days.
        assertEquals("Вы включили таймер удаления сообщений на 7 дней", SystemMessage.render(a, d, true))
        // A timer of 0 days is read as switched off.
        assertEquals("Собеседник выключил таймер удаления", SystemMessage.render("timer", 0, false))
        assertEquals("Вас заблокировали навсегда", SystemMessage.render("block", -1, false))
        // Only -1 adds "навсегда"; a positive block length is not shown.
        assertEquals("Вас заблокировали", SystemMessage.render("block", 14, false))
        // A missing "d" parses as 0, and a missing "a" (next line) gives null.
        assertEquals(Pair("mute", 0), SystemMessage.parse(SystemMessage.PREFIX + """{"a":"mute"}"""))
        assertNull(SystemMessage.parse(SystemMessage.PREFIX + "{}"))
        assertNull(SystemMessage.parse("обычный текст"))
    }

    @Test fun serverMessageReplacesItsPendingBubble() {
        StubServer.startOnce()
        val messages = mutableStateListOf<Message>()
        // Two equal text bubbles and two audio placeholders, one of them still uploading.
        val pending = mutableStateListOf(
            PendingMsg(text = "привет", matchContent = "привет"), PendingMsg(text = "привет", matchContent = "привет"),
            PendingMsg(attachKind = "audio", uploading = true), PendingMsg(attachKind = "audio"),
        )
        val collector = ChatScreenCollector(chat, messages, FenlevioApp.state(), "me", pending, mutableIntStateOf(0))
        fun event(type: String, m: Message) = JSONObject().put("type", type).put("message", JSONObject().put("id", m.id).put("chat_id", m.chatId)
            .put("sender_id", m.senderId).put("content", m.content).put("sequence", m.sequence).put("is_deleted", m.isDeleted))
        runBlocking {
            val first = msg("s1", "me", "привет", 1)
            // The first delivery adds s1 and removes one of the two "привет" bubbles, so pending
            // goes from 4 to 3.
            collector.emit(event("new_message", first))
            // The same id again adds nothing and does not consume the second bubble.
            collector.emit(event("new_message", first))   // a repeated delivery changes nothing
            assertEquals(listOf(first), messages.toList())
            assertEquals(3, pending.size)
            // an attachment clears the first placeholder of its kind that is no longer uploading
            collector.emit(event("new_message", msg("s2", "me", Attachment.build("audio", "v.m4a", "/v.m4a"), 2)))
            assertEquals(listOf(true), pending.filter { it.attachKind != null }.map { it.uploading })
            // someone else's equal text leaves mine waiting; other chats are ignored
            collector.emit(event("new_message", msg("s3", "b", "привет", 3)))
            // This message is in "c2", so it is neither added nor matched.
            collector.emit(event("new_message", msg("s4", "me", "привет", 4).copy(chatId = "c2")))
            assertEquals(2, pending.size)
            assertEquals(listOf("s1", "s2", "s3"), messages.map { it.id })
            // message_deleted finds s3 by id and marks it in place, at index 2.
            collector.emit(event("message_deleted", msg("s3", "b", "", 3).copy(isDeleted = true)))
            assertEquals(true, messages[2].isDeleted)
        }
    }
}
