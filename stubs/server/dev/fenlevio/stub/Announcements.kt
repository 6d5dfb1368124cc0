// Stub of the chat server's announcements (/api/v2/announcements…), in memory: admins publish
// pages to everyone or to chosen logins, each user gets the ones not yet finished, and the stats
// are counted from the opened/page/completed/closed events the app posts.
package dev.fenlevio.stub

import java.time.Instant
import java.util.UUID
import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.json.JSONObject

internal class AnnouncementStore(private val s: StubServer) {
    /** id → {id, title, pages, published, active, created_at, audience: [login…], empty = all}. */
    private val items = LinkedHashMap<String, JSONObject>()
    /** {announcement_id, user_id, event, page_index?, dwell_ms?}, in arrival order. */
    private val events = ArrayList<JSONObject>()

    fun route(c: StubServer.Call): MockResponse? {
        if (!c.path.startsWith("/api/v2/announcements")) return null
        val me = c.userId ?: return s.error(401, "Не авторизован")
        val seg = c.seg.drop(3)   // after api/v2/announcements
        if (seg.firstOrNull() != "admin") return when {
            c.method == "GET" && seg == listOf("pending") ->
                s.json(JSONObject().put("announcements", JSONArray(items.values.filter { pendingFor(it, me) }.map { view(it) })))
            c.method == "POST" && seg.size == 2 && seg[1] == "event" -> {
                if (seg[0] !in items) return s.error(404, "Анонс не найден")
                events.add(JSONObject(c.body.toString()).put("announcement_id", seg[0]).put("user_id", me))
                s.json(JSONObject().put("ok", true))
            }
            else -> null
        }
        if (!s.adminStore.isAdmin(me)) return s.error(403, "Только для администратора")
        val a = seg.getOrNull(1)?.let { items[it] }
        return when {
            c.method == "GET" && seg == listOf("admin", "list") -> s.json(JSONObject().put("announcements", JSONArray(items.values.reversed().map { a ->
                view(a).put("published", a.getBoolean("published")).put("active", true).put("created_at", a.getString("created_at"))
                    .put("opened", usersWith(a, "opened").size).put("completed", usersWith(a, "completed").size)
            })))
            c.method == "POST" && seg == listOf("admin", "create") -> create(c.body)
            c.method == "GET" && a != null && seg.getOrNull(2) == "stats" -> stats(a)
            else -> null
        }
    }

    private fun create(b: JSONObject): MockResponse {
        if (b.optString("title").isBlank()) return s.error(400, "Нужен заголовок")
        val id = UUID.randomUUID().toString()
        items[id] = JSONObject().put("id", id).put("title", b.getString("title")).put("pages", b.optJSONArray("pages") ?: JSONArray())
            .put("published", b.optBoolean("published", true)).put("created_at", Instant.now().toString())
            .put("audience", JSONArray((b.optJSONArray("audience") ?: JSONArray()).let { l -> List(l.length()) { l.getString(it).lowercase() } }))
        return s.json(JSONObject().put("id", id))
    }

    private fun view(a: JSONObject) = JSONObject().put("id", a.getString("id")).put("title", a.getString("title")).put("pages", a.getJSONArray("pages"))

    private fun audience(a: JSONObject): List<String> = a.getJSONArray("audience").let { l -> List(l.length()) { l.getString(it) } }

    /** Everyone, or the logins named; published; not yet completed or closed by [userId]. */
    private fun pendingFor(a: JSONObject, userId: String): Boolean {
        val login = s.users[userId]?.getString("login")?.lowercase() ?: return false
        val aud = audience(a)
        return a.getBoolean("published") && (aud.isEmpty() || login in aud) &&
            eventsOf(a, userId).none { it.getString("event") in setOf("completed", "closed") }
    }

    private fun eventsOf(a: JSONObject, userId: String) = events.filter { it.getString("announcement_id") == a.getString("id") && it.getString("user_id") == userId }

    private fun usersWith(a: JSONObject, event: String) =
        events.filter { it.getString("announcement_id") == a.getString("id") && it.getString("event") == event }.map { it.getString("user_id") }.toSet()

    private fun stats(a: JSONObject): MockResponse {
        val seen = events.filter { it.getString("announcement_id") == a.getString("id") }.map { it.getString("user_id") }.distinct()
        val users = seen.mapNotNull { id -> s.users[id]?.let { u -> id to u } }.map { (id, u) ->
            val mine = eventsOf(a, id)
            val kinds = mine.map { it.getString("event") }
            JSONObject().put("login", u.getString("login")).put("display_name", u.optString("display_name"))
                .put("status", if ("completed" in kinds) "completed" else if ("closed" in kinds) "closed" else "other")
                .put("pages_seen", mine.filter { it.has("page_index") }.map { it.getInt("page_index") }.distinct().size)
                .put("dwell_ms", mine.sumOf { it.optLong("dwell_ms") })
        }
        val aud = audience(a)
        return s.json(JSONObject().put("audience_size", if (aud.isEmpty()) s.users.size else aud.size)
            .put("opened", usersWith(a, "opened").size).put("completed", usersWith(a, "completed").size).put("users", JSONArray(users)))
    }
}
