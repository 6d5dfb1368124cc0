// Stub of the servers the app calls, written from the app's own callers: one okhttp MockWebServer
// port serves the chat API under /api/v2 and its realtime WebSocket, in memory, seeded with the
// accounts of stubs/seed.json. Access tokens are JWTs with `exp`, as RealtimeClient reads them.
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
    private val users = LinkedHashMap<String, JSONObject>()
    private val accessTokens = HashMap<String, String>()   // token → user id
    private val refreshTokens = HashMap<String, String>()
    private val chats = ArrayList<JSONObject>()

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
    private inner class Call(val req: RecordedRequest) {
        val method: String = req.method.orEmpty()
        val path: String = req.requestUrl!!.encodedPath.trimEnd('/')
        val body: JSONObject by lazy { req.body.readUtf8().let { if (it.isBlank()) JSONObject() else JSONObject(it) } }
        fun query(name: String): String? = req.requestUrl!!.queryParameter(name)
        val userId: String? = userFor(req.getHeader("Authorization")?.removePrefix("Bearer ")?.trim())
    }

    private fun route(c: Call): MockResponse {
        if (c.method == "POST" && c.path == "/api/v2/auth/login") return login(c.body)
        if (c.method == "POST" && c.path == "/api/v2/auth/refresh") return refresh(c.body)
        if (c.path == "/api/v2/realtime/ws") return realtime(c.query("token"))
        val me = c.userId ?: return error(401, "Не авторизован")
        return when {
            c.method == "GET" && c.path == "/api/v2/auth/me" -> json(publicUser(users.getValue(me)))
            c.method == "DELETE" && c.path == "/api/v2/auth/logout" -> {
                accessTokens.values.removeAll { it == me }; refreshTokens.values.removeAll { it == me }
                json(JSONObject().put("ok", true))
            }
            c.method == "GET" && c.path == "/api/v2/chats" ->
                json(JSONArray(chats.filter { ch -> ch.getJSONArray("member_ids").let { ids -> (0 until ids.length()).any { ids.getString(it) == me } } }))
            else -> error(404, "Нет такого пути: ${c.method} ${c.path}")
        }
    }

    private fun login(b: JSONObject): MockResponse {
        val u = users.values.firstOrNull { it.getString("login").equals(b.optString("login"), ignoreCase = true) }
        if (u == null || u.getString("password") != b.optString("password")) return error(401, "Неверный логин или пароль")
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
        accessTokens[access] = userId; refreshTokens[refresh] = userId
        return JSONObject().put("access_token", access).put("refresh_token", refresh)
    }

    /** A known access token whose `exp` has not passed. */
    private fun userFor(token: String?): String? {
        val id = accessTokens[token ?: return null] ?: return null
        val exp = JSONObject(String(Base64.getUrlDecoder().decode(token.split(".")[1]))).getLong("exp")
        return id.takeIf { exp > System.currentTimeMillis() / 1000 }
    }

    private fun realtime(token: String?): MockResponse {
        userFor(token) ?: return error(401, "Не авторизован")
        return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                if (JSONObject(text).optString("type") == "ping") webSocket.send("""{"type":"pong"}""")
            }
        })
    }

    private fun publicUser(u: JSONObject) = JSONObject(u.toString()).apply { remove("password") }

    private fun json(body: Any) = MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString())

    private fun error(code: Int, detail: String) = json(JSONObject().put("detail", detail)).setResponseCode(code)

    companion object {
        private const val ACCESS_TTL_S = 15 * 60L

        /** One stub per JVM: starts it on first call and points the app at it through fenlevio.server. */
        @Synchronized fun startOnce(): String =
            System.getProperty("fenlevio.server") ?: StubServer().start().also { System.setProperty("fenlevio.server", it) }
    }
}
