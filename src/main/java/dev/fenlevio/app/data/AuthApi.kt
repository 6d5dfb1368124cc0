/*
 * Wraps the server's auth endpoints in suspend calls that build JSON bodies, send them through
 * ApiClient and parse the replies with org.json. Login, profile edits and avatar changes write
 * their results into SessionStore, and logout clears it. After each write, the profile is re-read
 * from /auth/me and cached.
 */
package dev.fenlevio.app.data

import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

class AuthApi(private val api: ApiClient, private val session: SessionStore) {

    suspend fun login(login: String, password: String): JSONObject {
        val body = JSONObject().put("login", login).put("password", password)
        val res = JSONObject(api.post("/auth/login", body))
        // Tokens are stored before me() runs, so the /auth/me request follows setTokens; a missing
        // token key is stored as an empty string.
        session.setTokens(res.optString("access_token"), res.optString("refresh_token"))
        val me = me()
        session.setUser(me)
        return me
    }

    suspend fun checkLogin(login: String): Boolean {
        // The login is URL-encoded so spaces or "&" cannot break the query; a reply without
        // "available" counts as taken.
        val r = JSONObject(api.get("/auth/check-login?login=${URLEncoder.encode(login, "UTF-8")}"))
        return r.optBoolean("available", false)
    }

    suspend fun me(): JSONObject = JSONObject(api.get("/auth/me"))

    /** Обновить ник / телефон / email профиля. null в параметре = не трогать это поле. */
    suspend fun updateProfile(
        displayName: String? = null,
        phone: String? = null,
        email: String? = null
    ): JSONObject {
        val body = JSONObject()
        // Only non-null arguments become keys, so with all three null the PATCH body is an empty
        // object.
        displayName?.let { body.put("display_name", it) }
        phone?.let { body.put("phone", it) }
        email?.let { body.put("email", it) }
        // The PATCH reply is ignored; the fresh profile from me() replaces the cached user.
        api.patch("/auth/profile", body)
        val me = me()
        session.setUser(me)
        return me
    }

    /** Запросить письмо подтверждения почты. Возвращает email куда отправили. */
    suspend fun requestMailVerify(email: String): String {
        val r = JSONObject(api.post("/auth/mail/request-verify", JSONObject().put("email", email)))
        // A false or missing "ok" throws, with "detail" as the message or a fallback when it is
        // blank.
        if (!r.optBoolean("ok")) throw RuntimeException(r.optString("detail").ifBlank { "Не удалось отправить" })
        return r.optString("sent_to")
    }

    suspend fun lookupContacts(phones: List<String>): List<Member> {
        val body = JSONObject().put("phones", JSONArray().apply { phones.forEach { put(it) } })
        val arr = JSONArray(api.post("/auth/lookup-contacts", body))
        // Each array element becomes one Member, in the server's order.
        return (0 until arr.length()).map { i ->
            val obj = arr.getJSONObject(i)
            Member(
                id          = obj.optString("id"),
                login       = obj.optString("login"),
                displayName = obj.optString("display_name"),
                avatarUrl   = if (obj.isNull("avatar_url")) "" else obj.optString("avatar_url"),
                phone       = if (obj.isNull("phone")) "" else obj.optString("phone")
            )
        }
    }

    suspend fun changePassword(current: String, next: String) {
        val body = JSONObject().put("current_password", current).put("new_password", next)
        api.post("/auth/change-password", body)
    }

    suspend fun setAvatar(url: String): JSONObject {
        api.patch("/auth/avatar", JSONObject().put("avatar_url", url))
        val me = me()
        session.setUser(me)
        return me
    }

    suspend fun logout() {
        // The local session is cleared even if the server call fails
        runCatching { api.delete("/auth/logout") }
        session.clear()
    }
}
