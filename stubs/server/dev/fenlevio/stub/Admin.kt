// Stub of the chat server's user admin (/api/v2/admin/users/{id}), in memory: an admin session edits
// a seeded user, and a change of modules is pushed to that user's realtime sockets at once.
package dev.fenlevio.stub

import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject

internal class AdminStore(private val s: StubServer) {
    fun route(c: StubServer.Call): MockResponse? {
        if (c.method != "PATCH" || c.seg.size != 5 || c.seg.take(4) != listOf("api", "v2", "admin", "users")) return null
        val me = c.userId ?: return s.error(401, "Не авторизован")
        if (s.users[me]?.getString("login") != "admin") return s.error(403, "Только для администратора")
        val u = s.users[c.seg[4]] ?: return s.error(404, "Пользователь не найден")
        for (k in listOf("display_name", "login", "is_active", "modules", "mail_login", "files_login")) if (c.body.has(k)) u.put(k, c.body.get(k))
        if (c.body.has("modules")) s.push(c.seg[4], JSONObject().put("type", "modules_updated").put("modules", c.body.get("modules")))
        return s.json(s.publicUser(u))
    }
}
