// Stub of the chat server's own-account endpoints under /api/v2/auth: profile fields (PATCH /profile),
// avatar (PATCH /avatar), password change checked against the current one (POST /change-password)
// and the mail-verification request (POST /mail/request-verify), over the stub's accounts.
package dev.fenlevio.stub

import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject

internal class Profile(private val s: StubServer) {
    fun route(c: StubServer.Call): MockResponse? {
        if (!c.path.startsWith("/api/v2/auth/")) return null
        val u = s.users[c.userId ?: return null] ?: return null
        val ok = s.json(JSONObject().put("ok", true))
        return when (c.method + " " + c.path.removePrefix("/api/v2/auth")) {
            "PATCH /profile" -> { for (k in listOf("display_name", "phone", "email")) if (c.body.has(k)) u.put(k, c.body.get(k)); ok }
            "PATCH /avatar" -> { u.put("avatar_url", c.body.optString("avatar_url")); ok }
            "POST /change-password" ->
                if (u.getString("password") != c.body.optString("current_password")) s.error(400, "Неверный текущий пароль")
                else { u.put("password", c.body.getString("new_password")); ok }
            // The address is remembered as awaiting its confirmation link.
            "POST /mail/request-verify" -> c.body.optString("email").let { to ->
                if ('@' !in to) s.json(JSONObject().put("ok", false).put("detail", "Некорректный адрес"))
                else { u.put("email_verify_sent_to", to); s.json(JSONObject().put("ok", true).put("sent_to", to)) }
            }
            else -> null
        }
    }
}
