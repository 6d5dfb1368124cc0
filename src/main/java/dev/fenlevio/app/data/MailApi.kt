/*
 * Wraps the mail backend's HTTP JSON API for the app: each suspend method builds an OkHttp
 * request, runs it on Dispatchers.IO through the shared blocking exec, and maps the JSON reply
 * with optX getters. Missing fields become defaults instead of errors. exec attaches Basic
 * credentials from tokenProvider on every attempt, and makes one retry after a successful refresh
 * when it gets a 401. Transport and HTTP failures all surface as RuntimeException with a
 * user-facing Russian message, so callers only need to show the message.
 */
package dev.fenlevio.app.data

import android.util.Base64
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Credentials
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

class MailApi(
    private val tokenProvider: () -> String,
    private val refresh: () -> Boolean = { false },
) {
    private val base = Config.MAIL_BASE
    private val json = "application/json".toMediaType()
    // One client is shared by every call, so connections are pooled; the read and write timeouts
    // of 30 s bound each blocking exec.
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    /** exec с авто-обновлением токена при 401: один повтор после refresh(). */
    private fun exec(b: Request.Builder, retry: Boolean = true): String {
        // tokenProvider is read on each attempt, so the retry after refresh() picks up the new
        // token; header() replaces rather than appends, so reusing the builder b never sends two
        // Authorization headers.
        val req = b.header("Authorization", Credentials.basic("exampleorg", tokenProvider())).build()
        val resp = try {
            client.newCall(req).execute()
        } catch (e: IOException) {
            // Every network-level failure (DNS, timeout, reset) collapses to this one message, and
            // the IOException itself is not kept.
            throw RuntimeException("Нет соединения. Проверьте интернет.")
        }
        // The body is read and the response closed before any status check, so error replies can
        // still supply a detail field.
        val (code, text) = resp.use { Pair(it.code, it.body?.string() ?: "") }
        // A throwing refresh counts as false, because runCatching swallows it. A trace of a 401:
        // refresh() returns true, exec recurses with retry=false, and a second 401 skips this
        // branch and ends as the session-expired error.
        if (code == 401 && retry && runCatching { refresh() }.getOrDefault(false)) {
            return exec(b, retry = false)   // токен обновлён — повтор один раз
        }
        if (code !in 200..299) {
            // The reply may not be JSON, so parse failures and blank detail strings both fall back
            // to "Ошибка <code>", for example "Ошибка 502".
            val detail = runCatching { JSONObject(text).optString("detail") }.getOrNull()
                ?.takeIf { it.isNotBlank() }
            // 401 после попытки refresh = сессия/токен мёртв.
            val msg = when {
                // 401 wins over any server detail. It is reached after a failed retry or when
                // refresh() returned false.
                code == 401 -> "Сессия истекла — войдите заново"
                else -> detail ?: "Ошибка $code"
            }
            throw RuntimeException(msg)
        }
        return text
    }

    suspend fun me(): String = withContext(Dispatchers.IO) {
        // Yields an empty string when the reply has no username.
        JSONObject(exec(Request.Builder().url("$base/api/me"))).optString("username")
    }

    /** Имена папок с бэка: IMAP-имя и русское название. */
    suspend fun folders(): List<MailFolder> = withContext(Dispatchers.IO) {
        val j = JSONObject(exec(Request.Builder().url("$base/api/folders/names")))
        val arr = j.optJSONArray("folders") ?: JSONArray()
        (0 until arr.length()).map { arr.getJSONObject(it) }.map {
            MailFolder(it.optString("imap"), it.optString("ru"))
        }
    }

    suspend fun messages(folder: String, page: Int = 1): MailPage = withContext(Dispatchers.IO) {
        // The page size is fixed at 30, so page=3 asks the backend for items 61 to 90.
        val j = JSONObject(exec(Request.Builder().url("$base/api/messages?folder=${enc(folder)}&page=$page&per_page=30")))
        val arr = j.optJSONArray("messages") ?: JSONArray()
        val list = (0 until arr.length()).map { arr.getJSONObject(it) }.map {
            MailMsg(it.optString("id"), it.optString("from"), it.optString("to"),
                it.optString("subject"), it.optString("date"), it.optBoolean("seen", true),
                it.optInt("thread_count", 0))
        }
        // When total is absent, only the current page size is reported, so paging would see no
        // further pages.
        MailPage(list, j.optInt("total", list.size))
    }

    suspend fun thread(folder: String, id: String): List<MailThreadMsg> = withContext(Dispatchers.IO) {
        val j = JSONObject(exec(Request.Builder().url("$base/api/thread?folder=${enc(folder)}&id=${enc(id)}")))
        val arr = j.optJSONArray("messages") ?: JSONArray()
        (0 until arr.length()).map { arr.getJSONObject(it) }.map { o ->
            val aa = o.optJSONArray("attachments") ?: JSONArray()
            MailThreadMsg(o.optString("id"), o.optString("folder"), o.optString("from"),
                o.optString("date"), o.optBoolean("mine"), o.optString("body"),
                o.optBoolean("html"), o.optString("quote"),
                (0 until aa.length()).map { aa.getJSONObject(it) }.map { a ->
                    MailAttachMeta(a.optInt("idx"), a.optString("name"), a.optString("mime"), a.optLong("size"))
                })
        }
    }

    suspend fun contacts(): List<MailContact> = withContext(Dispatchers.IO) {
        val j = JSONObject(exec(Request.Builder().url("$base/api/contacts")))
        val arr = j.optJSONArray("contacts") ?: JSONArray()
        (0 until arr.length()).map { arr.getJSONObject(it) }.map {
            MailContact(it.optString("email"), it.optString("name"))
        }
    }

    suspend fun search(q: String): List<MailSearchResult> = withContext(Dispatchers.IO) {
        val j = JSONObject(exec(Request.Builder().url("$base/api/search?q=${enc(q)}")))
        val arr = j.optJSONArray("results") ?: JSONArray()
        (0 until arr.length()).map { arr.getJSONObject(it) }.map {
            MailSearchResult(it.optString("id"), it.optString("folder"), it.optString("folder_ru"),
                it.optString("from"), it.optString("subject"), it.optString("date"),
                it.optString("snippet"), it.optString("field"))
        }
    }

    suspend fun counts(): MailCounts = withContext(Dispatchers.IO) {
        val j = JSONObject(exec(Request.Builder().url("$base/api/unread")))
        fun grab(key: String): Map<String, Int> {
            val o = j.optJSONObject(key) ?: return emptyMap()
            // Each key of the nested object maps to its count; a non-numeric value becomes 0
            // through optInt.
            return o.keys().asSequence().associateWith { o.optInt(it) }
        }
        // Either map is empty if the backend leaves out its key.
        MailCounts(grab("unread"), grab("total"))
    }

    suspend fun message(id: String, folder: String): MailFull = withContext(Dispatchers.IO) {
        val j = JSONObject(exec(Request.Builder().url("$base/api/messages/${enc(id)}?folder=${enc(folder)}")))
        val atts = j.optJSONArray("attachments") ?: JSONArray()
        MailFull(j.optString("id"), j.optString("from"), j.optString("to"),
            j.optString("subject"), j.optString("date"),
            j.optString("body_plain"), j.optString("body_html"),
            (0 until atts.length()).map { atts.getJSONObject(it) }.map {
                MailAttachMeta(it.optInt("idx"), it.optString("name"), it.optString("mime"), it.optLong("size"))
            },
            j.optString("message_id"))
    }

    /** Байты вложения по индексу (бэк отдаёт их в base64). */
    suspend fun attachmentBytes(folder: String, id: String, idx: Int): Pair<String, ByteArray> =
        withContext(Dispatchers.IO) {
            val j = JSONObject(exec(Request.Builder()
                .url("$base/api/attachment?folder=${enc(folder)}&id=${enc(id)}&idx=$idx")))
            // The mime type comes first in the pair. Invalid base64 makes Base64.decode throw
            // IllegalArgumentException, which is not wrapped like exec errors.
            Pair(j.optString("mime"), Base64.decode(j.optString("b64"), Base64.DEFAULT))
        }

    suspend fun send(
        to: String,
        subject: String,
        body: String,
        replyTo: String? = null,
        attachments: List<MailAttach> = emptyList(),
        cc: String = "",
        bcc: String = "",
    ) {
        withContext(Dispatchers.IO) {
            val o = JSONObject().put("to", to).put("subject", subject).put("body", body)
            // Optional fields are sent only when non-blank, so the backend sees them as absent
            // rather than empty.
            if (!replyTo.isNullOrBlank()) o.put("reply_to", replyTo)
            if (cc.isNotBlank()) o.put("cc", cc)
            if (bcc.isNotBlank()) o.put("bcc", bcc)
            // Вложения без url — байтами в base64.
            val local = attachments.filter { it.url.isBlank() }
            if (local.isNotEmpty()) {
                val arr = JSONArray()
                for (a in local) arr.put(JSONObject().put("name", a.name).put("mime", a.mime).put("b64", a.b64))
                o.put("attachments", arr)
            }
            // Вложения с url — передаём только ссылку, имя и тип.
            val remote = attachments.filter { it.url.isNotBlank() }
            if (remote.isNotEmpty()) {
                val urls = JSONArray()
                for (a in remote) urls.put(JSONObject().put("url", a.url).put("name", a.name).put("mime", a.mime))
                o.put("attachment_urls", urls)
            }
            // The reply body is discarded; success means exec did not throw.
            exec(Request.Builder().url("$base/api/send")
                .post(o.toString().toRequestBody(json)))
        }
    }

    suspend fun delete(id: String, folder: String) = withContext(Dispatchers.IO) {
        exec(Request.Builder().url("$base/api/messages/${enc(id)}?folder=${enc(folder)}").delete())
        // The explicit Unit makes the function return Unit instead of exec's response string;
        // spam, addRule and deleteRule do the same.
        Unit
    }

    suspend fun spam(id: String, folder: String) = withContext(Dispatchers.IO) {
        val o = JSONObject().put("id", id).put("folder", folder).toString()
        exec(Request.Builder().url("$base/api/spam").post(o.toRequestBody(json)))
        Unit
    }

    suspend fun rules(): List<MailRule> = withContext(Dispatchers.IO) {
        val j = JSONObject(exec(Request.Builder().url("$base/api/rules")))
        val arr = j.optJSONArray("rules") ?: JSONArray()
        (0 until arr.length()).map { arr.getJSONObject(it) }.map {
            MailRule(it.optString("id"), it.optString("field"), it.optString("value"),
                it.optString("action"), it.optString("target", "INBOX"))
        }
    }

    suspend fun addRule(field: String, value: String, action: String, target: String) =
        withContext(Dispatchers.IO) {
            val o = JSONObject().put("field", field).put("value", value)
                .put("action", action).put("target", target).toString()
            exec(Request.Builder().url("$base/api/rules").post(o.toRequestBody(json)))
            Unit
        }

    suspend fun deleteRule(id: String) = withContext(Dispatchers.IO) {
        exec(Request.Builder().url("$base/api/rules/${enc(id)}").delete())
        Unit
    }

    // URLEncoder does form encoding: "a b/c" becomes "a+b%2Fc". It is applied to every
    // caller-supplied value in query strings and in path segments alike.
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
}
