// Stub of the mail server as data/MailApi calls it (/exampleorg/api/…, Basic auth `exampleorg:<chat access
// token>`), in memory: each chat user of stubs/seed.json has a mailbox at its e-mail with the folders below.
// A send goes to each recipient's INBOX (or the folder of their first matching rule) with a `new_mail`
// event on their sockets, and to the sender's Sent; an address that is no user here is refused.
package dev.fenlevio.stub

import java.util.Base64
import java.util.UUID
import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.json.JSONObject

internal class Mail(private val s: StubServer) {
    private class Att(val name: String, val mime: String, val bytes: ByteArray)
    private class Msg(
        val id: String, var folder: String, val from: String, val to: String, val cc: String, val subject: String,
        val body: String, val atts: List<Att>, val date: String, var seen: Boolean, val messageId: String,
    )

    private val folders = listOf("INBOX" to "Входящие", "Sent" to "Отправленные", "Junk" to "Спам", "Trash" to "Корзина")
    private val boxes = HashMap<String, MutableList<Msg>>()          // user id → its mail
    private val rules = HashMap<String, MutableList<JSONObject>>()   // user id → its rules
    private var seq = 0

    private fun box(uid: String) = boxes.getOrPut(uid) { ArrayList() }
    private fun address(uid: String) = s.users.getValue(uid).optString("email")
    private fun named(uid: String) = "${s.users.getValue(uid).optString("display_name")} <${address(uid)}>"
    private fun emailOf(a: String) = a.substringAfter('<').substringBefore('>').trim().lowercase()
    private fun list(a: String) = a.split(',', ';').map { it.trim() }.filter { it.isNotEmpty() }
    private fun norm(subject: String) = subject.replace(Regex("^((re|fwd?)\\s*:\\s*)+", RegexOption.IGNORE_CASE), "").trim().lowercase()
    private fun thread(uid: String, m: Msg) = box(uid).filter { it.folder != "Junk" && it.folder != "Trash" && norm(it.subject) == norm(m.subject) }
    private fun attMeta(m: Msg) = JSONArray().apply {
        m.atts.forEachIndexed { i, a -> put(JSONObject().put("idx", i).put("name", a.name).put("mime", a.mime).put("size", a.bytes.size)) }
    }

    /** The caller from `Authorization: Basic base64(exampleorg:<access token>)`. */
    private fun caller(c: StubServer.Call): String? = runCatching {
        val pair = String(Base64.getDecoder().decode(c.req.getHeader("Authorization")!!.removePrefix("Basic ").trim()))
        s.userFor(pair.substringAfter(':'))
    }.getOrNull()

    fun route(c: StubServer.Call): MockResponse? {
        if (!c.path.startsWith("/exampleorg/api/")) return null
        val me = caller(c) ?: return s.error(401, "Не авторизован")
        val mine = box(me)
        fun find() = mine.firstOrNull { it.id == (c.query("id") ?: c.seg[3]) && it.folder == c.query("folder") }
        return when (c.method + " " + c.seg.drop(2).joinToString("/")) {
            "GET me" -> s.json(JSONObject().put("username", address(me)))
            "GET folders/names" -> s.json(JSONObject().put("folders", JSONArray(folders.map { JSONObject().put("imap", it.first).put("ru", it.second) })))
            "GET messages" -> {
                val all = mine.filter { it.folder == c.query("folder") }.reversed()
                val per = c.query("per_page")?.toIntOrNull() ?: 30
                val page = all.drop(((c.query("page")?.toIntOrNull() ?: 1) - 1) * per).take(per)
                s.json(JSONObject().put("total", all.size).put("messages", JSONArray(page.map {
                    JSONObject().put("id", it.id).put("from", it.from).put("to", it.to).put("subject", it.subject)
                        .put("date", it.date).put("seen", it.seen).put("thread_count", thread(me, it).size)
                })))
            }
            "GET thread" -> {
                val m = find() ?: return s.error(404, "Письмо не найдено")
                s.json(JSONObject().put("messages", JSONArray(thread(me, m).sortedBy { it.date }.map {
                    JSONObject().put("id", it.id).put("folder", it.folder).put("from", it.from).put("date", it.date)
                        .put("mine", emailOf(it.from) == address(me)).put("body", it.body).put("html", false).put("quote", "")
                        .put("attachments", attMeta(it))
                })))
            }
            "GET attachment" -> {
                val a = find()?.atts?.getOrNull(c.query("idx")?.toIntOrNull() ?: -1) ?: return s.error(404, "Вложение не найдено")
                s.json(JSONObject().put("mime", a.mime).put("b64", Base64.getEncoder().encodeToString(a.bytes)))
            }
            "GET contacts" -> {
                val others = mine.flatMap { if (it.folder == "Sent") list(it.to) + list(it.cc) else listOf(it.from) }
                    .filter { emailOf(it) != address(me) }.distinctBy { emailOf(it) }
                s.json(JSONObject().put("contacts", JSONArray(others.map {
                    JSONObject().put("email", emailOf(it)).put("name", if ('<' in it) it.substringBefore('<').trim() else "")
                })))
            }
            "GET search" -> {
                val q = c.query("q").orEmpty().trim().lowercase()
                val hits = if (q.isEmpty()) emptyList() else mine.reversed().mapNotNull { m ->
                    listOf("subject" to m.subject, "from" to m.from, "body" to m.body).firstOrNull { q in it.second.lowercase() }?.let { m to it }
                }
                s.json(JSONObject().put("results", JSONArray(hits.map { (m, f) ->
                    JSONObject().put("id", m.id).put("folder", m.folder).put("folder_ru", folders.first { it.first == m.folder }.second)
                        .put("from", m.from).put("subject", m.subject).put("date", m.date).put("field", f.first)
                        .put("snippet", f.second.lowercase().indexOf(q).let { i -> f.second.substring(maxOf(0, i - 30), minOf(f.second.length, i + q.length + 30)) })
                })))
            }
            "GET unread" -> s.json(JSONObject()
                .put("unread", JSONObject(folders.associate { f -> f.first to mine.count { it.folder == f.first && !it.seen } }))
                .put("total", JSONObject(folders.associate { f -> f.first to mine.count { it.folder == f.first } })))
            "GET messages/${c.seg.getOrNull(3)}" -> {
                val m = find() ?: return s.error(404, "Письмо не найдено")
                m.seen = true
                s.json(JSONObject().put("id", m.id).put("from", m.from).put("to", m.to).put("subject", m.subject).put("date", m.date)
                    .put("body_plain", m.body).put("body_html", "").put("attachments", attMeta(m)).put("message_id", m.messageId))
            }
            "DELETE messages/${c.seg.getOrNull(3)}" -> { mine.remove(find() ?: return s.error(404, "Письмо не найдено")); ok() }
            "POST spam" -> {
                val m = mine.firstOrNull { it.id == c.body.optString("id") && it.folder == c.body.optString("folder") } ?: return s.error(404, "Письмо не найдено")
                m.folder = "Junk"; ok()
            }
            "GET rules" -> s.json(JSONObject().put("rules", JSONArray(rules[me].orEmpty())))
            "POST rules" -> {
                val b = c.body
                if (b.optString("value").isBlank()) return s.error(400, "Пустое условие")
                rules.getOrPut(me) { ArrayList() }.add(JSONObject().put("id", "r${++seq}").put("field", b.optString("field"))
                    .put("value", b.optString("value")).put("action", b.optString("action")).put("target", b.optString("target", "INBOX")))
                ok()
            }
            "DELETE rules/${c.seg.getOrNull(3)}" -> { rules[me]?.removeAll { it.optString("id") == c.seg[3] }; ok() }
            "POST send" -> send(me, c.body)
            else -> null
        }
    }

    private fun ok() = s.json(JSONObject().put("ok", true))

    private fun send(me: String, b: JSONObject): MockResponse {
        val (to, cc, bcc) = listOf("to", "cc", "bcc").map { list(b.optString(it)) }
        val rcpt = (to + cc + bcc).map { emailOf(it) }.distinct()
        if (rcpt.isEmpty()) return s.error(400, "Не указан получатель")
        val ids = rcpt.map { a -> s.users.keys.firstOrNull { address(it) == a } ?: return s.error(400, "Адрес не найден: $a") }
        val atts = ArrayList<Att>()
        b.optJSONArray("attachments")?.let { a -> for (i in 0 until a.length()) a.getJSONObject(i).let {
            atts += Att(it.optString("name"), it.optString("mime"), Base64.getMimeDecoder().decode(it.optString("b64")))
        } }
        // a link to a file of this server's uploads is attached with its bytes; any other stays a link in the text
        var body = b.optString("body")
        b.optJSONArray("attachment_urls")?.let { a -> for (i in 0 until a.length()) a.getJSONObject(i).let {
            val file = s.media["/" + it.optString("url").substringAfter("://").substringAfter('/')]
            if (file != null) atts += Att(it.optString("name"), it.optString("mime"), file.second)
            else body += "\n\n📎 ${it.optString("name")}: ${it.optString("url")}"
        } }
        val date = java.time.Instant.now().toString()
        val mid = "<${UUID.randomUUID()}@example.org>"
        fun copy(folder: String, seen: Boolean) = Msg("m${++seq}", folder, named(me), to.joinToString(", "), cc.joinToString(", "),
            b.optString("subject"), body, atts, date, seen, mid)
        box(me) += copy("Sent", true)
        for (uid in ids) {
            val m = copy("INBOX", false)
            // the first rule whose field holds its value moves the mail to the rule's folder
            rules[uid].orEmpty().firstOrNull { r ->
                val v = when (r.optString("field")) { "subject" -> m.subject; "to" -> m.to; else -> m.from }
                r.optString("value").lowercase() in v.lowercase()
            }?.let { m.folder = it.optString("target") }
            box(uid) += m
            s.push(uid, JSONObject().put("type", "new_mail").put("from", m.from).put("subject", m.subject).put("count", 1))
        }
        return ok()
    }
}
