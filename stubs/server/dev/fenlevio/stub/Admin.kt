// Stub of the chat server's user admin (/api/v2/admin/users…), in memory over the stub's accounts,
// for admin sessions only: list with search and sort, create, edit (a changed `modules` is pushed to
// that user as `modules_updated`), password, delete, and ending a user's other sessions.
package dev.fenlevio.stub

import java.time.Instant
import java.util.UUID
import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.json.JSONObject

internal class AdminStore(private val s: StubServer) {
    /** The logins the app treats as admins (AppState.isAdmin). */
    fun isAdmin(userId: String) = s.users[userId]?.optString("login") in setOf("admin", "owner1")

    fun route(c: StubServer.Call): MockResponse? {
        if (!c.path.startsWith("/api/v2/admin/users")) return null
        val me = c.userId ?: return s.error(401, "Не авторизован")
        if (!isAdmin(me)) return s.error(403, "Только для администратора")
        val seg = c.seg.drop(4)   // after api/v2/admin/users
        val u = seg.firstOrNull()?.let { s.users[it] ?: return s.error(404, "Пользователь не найден") }
        val ok = s.json(JSONObject().put("ok", true))
        return when {
            u == null && c.method == "GET" -> list(c)
            u == null && c.method == "POST" -> create(c.body)
            u == null -> null
            seg.size == 1 && c.method == "PATCH" -> update(u, c.body) ?: ok
            seg.size == 1 && c.method == "DELETE" -> { s.users.remove(u.getString("id")); endSessions(u.getString("id"), null); ok }
            seg.getOrNull(1) == "password" && c.method == "PATCH" -> { u.put("password", c.body.optString("new_password")); ok }
            seg.getOrNull(1) == "logout-others" && c.method == "POST" ->
                s.json(JSONObject().put("revoked", endSessions(u.getString("id"), c.req.getHeader("Authorization")?.removePrefix("Bearer ")?.trim())))
            else -> null
        }
    }

    /** Ends every session of [userId] but the one of [keepAccess]; returns how many ended. */
    private fun endSessions(userId: String, keepAccess: String?): Int {
        val keep = s.refreshOf[keepAccess]
        s.accessTokens.entries.removeAll { it.value == userId && it.key != keepAccess }
        val ended = s.refreshTokens.filter { it.value == userId && it.key != keep }.keys
        s.refreshTokens.keys.removeAll(ended)
        return ended.size
    }

    private fun list(c: StubServer.Call): MockResponse {
        val q = c.query("query").orEmpty().trim().lowercase()
        val field = c.query("sort_by").let { if (it == "last_login") "last_login_at" else it ?: "created_at" }
        val rows = s.users.values.filter { q.isEmpty() || it.getString("login").lowercase().contains(q) || it.optString("display_name").lowercase().contains(q) }
            .map { row(it) }
            .sortedWith(compareBy { if (field.endsWith("_at")) it.optString(field) else it.optLong(field) })
            .let { if (c.query("sort_dir") == "asc") it else it.reversed() }
        return s.json(JSONObject().put("users", JSONArray(rows.take(c.query("limit")?.toIntOrNull() ?: 300))))
    }

    /** The user with counts from the chat store: messages, attachments, deleted, and the bytes of their uploads. */
    private fun row(u: JSONObject): JSONObject {
        val mine = s.chatStore.messages.values.flatten().filter { it.getString("sender_id") == u.getString("id") }
        val bytes = s.media.filterKeys { url -> mine.any { it.optString("content").contains(url) } }.values.sumOf { it.second.size.toLong() }
        return s.publicUser(u).put("is_active", u.optBoolean("is_active", true))
            .put("message_count", mine.size).put("attachment_count", mine.count { it.optString("type") != "text" })
            .put("deleted", mine.count { it.optBoolean("is_deleted") }).put("storage_bytes", bytes)
            .put("storage_human", if (bytes < 1024) "$bytes B" else if (bytes < 1 shl 20) "${bytes / 1024} KB" else "${bytes shr 20} MB")
    }

    private fun loginTaken(login: String, exceptId: String?) =
        s.users.values.any { it.getString("login").equals(login, ignoreCase = true) && it.getString("id") != exceptId }

    private fun create(b: JSONObject): MockResponse {
        val login = b.optString("login").trim()
        if (login.isEmpty() || b.optString("password").isEmpty()) return s.error(400, "Нужны логин и пароль")
        if (loginTaken(login, null)) return s.error(409, "Логин уже занят")
        val id = "u-" + UUID.randomUUID().toString().take(8)
        val u = JSONObject().put("id", id).put("login", login).put("password", b.getString("password"))
            .put("display_name", b.optString("display_name").ifBlank { login }).put("modules", b.optString("modules"))
            .put("is_active", true).put("created_at", Instant.now().toString())
        s.users[id] = u
        return s.json(s.publicUser(u))
    }

    /** Applies the sent fields; null when done, else the error. */
    private fun update(u: JSONObject, b: JSONObject): MockResponse? {
        if (b.has("login") && loginTaken(b.getString("login"), u.getString("id"))) return s.error(409, "Логин уже занят")
        val modulesBefore = u.opt("modules")
        for (k in listOf("display_name", "login", "is_active", "modules", "mail_login", "files_login")) if (b.has(k)) u.put(k, b.get(k))
        if (b.has("modules") && u.opt("modules") != modulesBefore)
            s.push(u.getString("id"), JSONObject().put("type", "modules_updated").put("modules", u.opt("modules")))
        return null
    }
}
