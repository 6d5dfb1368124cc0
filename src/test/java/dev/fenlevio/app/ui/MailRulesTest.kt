/*
 * Robolectric tests for mail threading and reply attachments. normMailSubject has to reduce
 * subjects to one thread key. attachMailUri sends a file as inline base64, as an upload link, or
 * as a link appended to the reply, depending on its size. The last route is only taken when the
 * "sf_token" preference holds a token.
 */
package dev.fenlevio.app.ui

import android.net.Uri
import android.util.Base64
import androidx.compose.runtime.mutableStateOf
import dev.fenlevio.app.FenlevioApp
import dev.fenlevio.app.data.MailAttach
import dev.fenlevio.app.data.SeafileApi
import dev.fenlevio.stub.StubServer
import java.io.File
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules the mail app rests on: threads by subject, and the routes of an attachment by its size. */
@RunWith(RobolectricTestRunner::class)
class MailRulesTest {
    @Test fun threadsJoinSubjectsWithoutReplyAndForwardPrefixes() {
        // "Re: Fwd: RE:  Отчёт за май " loses all three leading prefixes, the extra spaces are
        // trimmed, and the rest is lowercased.
        assertEquals("отчёт за май", normMailSubject("Re: Fwd: RE:  Отчёт за май "))
        assertEquals(normMailSubject("Отчёт"), normMailSubject("FW: отчёт"))
        assertNotEquals(normMailSubject("Отчёт"), normMailSubject("Отчёт за май"))
        // "Ответ:" is not a prefix that gets removed, so the inner "Re:" stays too; the string is
        // only lowercased.
        assertEquals("ответ: про re: тему", normMailSubject("Ответ: про Re: тему"))
    }

    @Test fun replyAttachmentGoesAsBytesUploadLinkOrFilesLinkBySize() = runBlocking {
        StubServer.startOnce()
        val state = FenlevioApp.state()
        val ctx = RuntimeEnvironment.getApplication()
        state.auth.login("gleb", "gleb-pass")
        val attach = mutableStateOf<MailAttach?>(null)
        val reply = mutableStateOf("Привет")
        // Writes size bytes of 7 into the app's files dir and returns a file URI to it.
        fun file(name: String, size: Int) = Uri.fromFile(File(ctx.filesDir, name).apply { writeBytes(ByteArray(size) { 7 }) })

        attachMailUri(ctx, file("a.bin", 1000), state, attach, reply)            // до 5 МБ — байтами
        assertEquals(1000, Base64.decode(attach.value!!.b64, 0).size)
        assertEquals("", attach.value!!.url)
        // 6 shl 20 = 6291456 bytes, which is too big to go inline; the URL serves the whole file
        // back.
        attachMailUri(ctx, file("b.bin", 6 shl 20), state, attach, reply)        // до 40 МБ — ссылкой на загрузку
        assertEquals("", attach.value!!.b64)
        assertEquals(6 shl 20, URL(attach.value!!.url).readBytes().size)

        attach.value = null
        // An empty token leaves no Files route for the 41 MiB file (41 shl 20 = 42991616 bytes).
        state.chatPrefs.setStr("sf_token", "")
        val big = file("c.bin", 41 shl 20)
        attachMailUri(ctx, big, state, attach, reply)                           // больше — только через «Файлы»
        // Without a token, nothing is attached and the reply text stays the same.
        assertEquals("Привет", reply.value)
        val token = SeafileApi.login("gleb@example.org", "gleb-pass")
        // A library with a unique name, made with this token, gives the upload a place to go.
        SeafileApi(token).createRepo("Почта ${System.nanoTime()}")
        state.chatPrefs.setStr("sf_token", token)
        // The token is cleared in finally, so the following tests do not see it.
        try { attachMailUri(ctx, big, state, attach, reply) } finally { state.chatPrefs.setStr("sf_token", "") }
        assertNull(attach.value)
        // The big file does not become an attachment; instead "\n\n📎 c.bin: <link>" is added to
        // the reply, and the link downloads the full size.
        val link = reply.value.substringAfter("Привет\n\n📎 c.bin: ")
        assertEquals(41 shl 20, URL(link).readBytes().size)
    }
}
