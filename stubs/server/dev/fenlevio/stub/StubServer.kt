// Stub of the servers the app calls, written from the app's own callers: one okhttp MockWebServer
// port serves the chat API under /api/v2 and its realtime WebSocket, in memory, seeded with the
// accounts of stubs/seed.json. Access tokens are JWTs with `exp`, as RealtimeClient reads them.
// Each part of the API is a router in its own file (Chats.kt, …), listed in [routers].
package dev.fenlevio.stub

import java.io.File
import java.util.Base64
import java.util.UUID
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

class StubServer(seed: File = File("stubs/seed.json")) {
    private val server = MockWebServer()
    /** id → user, password included; [publicUser] leaves it out. */
    internal val users = LinkedHashMap<String, JSONObject>()
    internal val accessTokens = HashMap<String, String>()   // token → user id
    internal val refreshTokens = HashMap<String, String>()
    /** Access token → the refresh token issued with it: one session. */
    internal val refreshOf = HashMap<String, String>()
    /** Open realtime sockets per user id. */
    private val sockets = HashMap<String, MutableList<WebSocket>>()
    /** Uploaded files: path → (mime, bytes). */
    internal val media = HashMap<String, Pair<String, ByteArray>>()
    internal val chatStore = ChatStore(this)
    internal val adminStore = AdminStore(this)
    private val announcements = AnnouncementStore(this)
    private val calls = Calls(this)

    /** Tried in order; the first that answers wins. */
    private val routers: List<(Call) -> MockResponse?> = listOf(
        chatStore::route,
        calls::route,
        OpenProject(this, seed)::route,
        ContactsLookup(this)::route,
        AppUpdate(this, JSONObject(seed.readText()).getJSONObject("update"))::route,
        adminStore::route,
        announcements::route,
        Seafile(this)::route,
        Profile(this)::route,
        Mail(this)::route,
    )

    init {
        val arr = JSONObject(seed.readText()).getJSONArray("users")
        for (i in 0 until arr.length()) arr.getJSONObject(i).let { users[it.getString("id")] = it }
    }

    /** Starts on a free local port; returns its origin, e.g. http://127.0.0.1:40123. */
    fun start(): String {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                runCatching { synchronized(this@StubServer) { route(Call(request)) } }
                    .getOrElse { error(500, "stub: ${it.message}") }
        }
        server.start()
        return server.url("/").toString().trimEnd('/')
    }

    /** One request: method, path, query, JSON body and the caller's user id when its token is valid. */
    internal inner class Call(val req: RecordedRequest) {
        val method: String = req.method.orEmpty()
        val path: String = req.requestUrl!!.encodedPath.trimEnd('/')
        val bytes: ByteArray by lazy { req.body.readByteArray() }
        val body: JSONObject by lazy { String(bytes).let { if (it.isBlank()) JSONObject() else JSONObject(it) } }
        fun query(name: String): String? = req.requestUrl!!.queryParameter(name)
        val userId: String? = userFor(req.getHeader("Authorization")?.removePrefix("Bearer ")?.trim())
        /** Path segments, e.g. /api/v2/chats/c1/messages → [api, v2, chats, c1, messages]. */
        val seg: List<String> by lazy { path.split('/').filter { it.isNotEmpty() } }

        /** multipart/form-data fields: name → (file name, bytes). */
        val parts: Map<String, Pair<String, ByteArray>> by lazy {
            val boundary = ("--" + req.getHeader("Content-Type").orEmpty().substringAfter("boundary=").trim('"')).toByteArray()
            val out = HashMap<String, Pair<String, ByteArray>>()
            var i = indexOf(bytes, boundary, 0)
            while (i >= 0) {
                val head = i + boundary.size + 2
                val headEnd = indexOf(bytes, "\r\n\r\n".toByteArray(), head).takeIf { it >= 0 } ?: break
                val next = indexOf(bytes, boundary, headEnd)
                if (next < 0) break
                val headers = String(bytes, head, headEnd - head)
                val name = Regex("[; ]name=\"([^\"]*)\"").find(headers)?.groupValues?.get(1).orEmpty()
                val file = Regex("filename=\"([^\"]*)\"").find(headers)?.groupValues?.get(1).orEmpty()
                out[name] = file to bytes.copyOfRange(headEnd + 4, next - 2)
                i = next
            }
            out
        }
    }

    private fun indexOf(a: ByteArray, b: ByteArray, from: Int): Int {
        outer@ for (i in from..a.size - b.size) {
            for (j in b.indices) if (a[i + j] != b[j]) continue@outer
            return i
        }
        return -1
    }

    private fun route(c: Call): MockResponse {
        if (c.method == "POST" && c.path == "/api/v2/auth/login") return login(c.body)
        if (c.method == "POST" && c.path == "/api/v2/auth/refresh") return refresh(c.body)
        if (c.path == "/api/v2/realtime/ws") return realtime(c.query("token"))
        if (c.method == "GET" && c.path.startsWith("/media/")) return media[c.path]?.let { (mime, b) ->
            MockResponse().setHeader("Content-Type", mime).setBody(okio.Buffer().write(b))
        } ?: error(404, "Нет файла")
        routers.firstNotNullOfOrNull { it(c) }?.let { return it }
        val me = c.userId ?: return error(401, "Не авторизован")
        return when {
            c.method == "GET" && c.path == "/api/v2/auth/me" -> json(publicUser(users.getValue(me)))
            c.method == "DELETE" && c.path == "/api/v2/auth/logout" -> {
                // Only this session ends: its access token and the refresh token issued with it.
                val token = c.req.getHeader("Authorization")!!.removePrefix("Bearer ").trim()
                accessTokens.remove(token); refreshOf.remove(token)?.let { refreshTokens.remove(it) }
                json(JSONObject().put("ok", true))
            }
            // POST /upload: multipart `file`, kept in memory and served back from GET /media/…
            c.method == "POST" && c.path == "/upload" -> {
                val (name, b) = c.parts["file"] ?: return error(400, "Нет файла")
                val url = "/media/${UUID.randomUUID()}/$name"
                media[url] = mimeOf(name) to b
                json(JSONObject().put("url", url).put("name", name))
            }
            else -> error(404, "Нет такого пути: ${c.method} ${c.path}")
        }
    }

    private fun login(b: JSONObject): MockResponse {
        val u = users.values.firstOrNull { it.getString("login").equals(b.optString("login"), ignoreCase = true) }
        if (u == null || u.getString("password") != b.optString("password")) return error(401, "Неверный логин или пароль")
        if (!u.optBoolean("is_active", true)) return error(403, "Учётная запись заблокирована")
        u.put("last_login_at", java.time.Instant.now().toString())
        return json(issueTokens(u.getString("id")))
    }

    private fun refresh(b: JSONObject): MockResponse {
        val id = refreshTokens.remove(b.optString("refresh_token")) ?: return error(401, "Сессия истекла")
        return json(issueTokens(id))
    }

    private fun issueTokens(userId: String): JSONObject {
        val enc = Base64.getUrlEncoder().withoutPadding()
        val payload = JSONObject().put("sub", userId).put("exp", System.currentTimeMillis() / 1000 + ACCESS_TTL_S).put("jti", UUID.randomUUID().toString())
        val access = enc.encodeToString("""{"alg":"none","typ":"JWT"}""".toByteArray()) + "." +
            enc.encodeToString(payload.toString().toByteArray()) + ".stub"
        val refresh = UUID.randomUUID().toString()
        accessTokens[access] = userId; refreshTokens[refresh] = userId; refreshOf[access] = refresh
        return JSONObject().put("access_token", access).put("refresh_token", refresh)
    }

    /** A known access token whose `exp` has not passed. */
    internal fun userFor(token: String?): String? {
        val id = accessTokens[token ?: return null] ?: return null
        val exp = JSONObject(String(Base64.getUrlDecoder().decode(token.split(".")[1]))).getLong("exp")
        return id.takeIf { exp > System.currentTimeMillis() / 1000 }
    }

    private fun realtime(token: String?): MockResponse {
        val me = userFor(token) ?: return error(401, "Не авторизован")
        return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: okhttp3.Response) {
                synchronized(this@StubServer) {
                    // presence: the first socket puts the user online for those who share a chat with
                    // them, and the new socket hears who of those is online already
                    if (sockets[me].isNullOrEmpty()) chatStore.contactsOf(me).forEach { push(it, presence(me, "online")) }
                    sockets.getOrPut(me) { ArrayList() }.add(webSocket)
                    chatStore.contactsOf(me).filter { !sockets[it].isNullOrEmpty() }.forEach { webSocket.send(presence(it, "online").toString()) }
                }
            }
            override fun onMessage(webSocket: WebSocket, text: String) {
                val ev = JSONObject(text)
                if (ev.optString("type") == "ping") webSocket.send("""{"type":"pong"}""") else calls.signal(me, ev)
            }
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) = gone(webSocket)
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: okhttp3.Response?) = gone(webSocket)
            private fun gone(ws: WebSocket) {
                synchronized(this@StubServer) {
                    if (sockets[me]?.remove(ws) == true && sockets[me].isNullOrEmpty()) chatStore.contactsOf(me).forEach { push(it, presence(me, "offline")) }
                }
            }
        })
    }

    /** Sends a realtime event to every open socket of [userId]. */
    @Synchronized internal fun push(userId: String, event: JSONObject) {
        sockets[userId]?.forEach { it.send(event.toString()) }
    }

    private fun presence(userId: String, status: String) = JSONObject().put("type", "presence").put("user_id", userId).put("status", status)

    internal fun publicUser(u: JSONObject) = JSONObject(u.toString()).apply { remove("password") }

    internal fun json(body: Any) = MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString())

    internal fun error(code: Int, detail: String) = json(JSONObject().put("detail", detail)).setResponseCode(code)

    internal fun mimeOf(name: String): String = java.net.URLConnection.guessContentTypeFromName(name) ?: "application/octet-stream"

    companion object {
        private const val ACCESS_TTL_S = 15 * 60L

        /** One stub per JVM: starts it on first call and points the app at it through fenlevio.server. */
        @Synchronized fun startOnce(): String =
            System.getProperty("fenlevio.server") ?: StubServer().start().also { System.setProperty("fenlevio.server", it) }
    }
}
