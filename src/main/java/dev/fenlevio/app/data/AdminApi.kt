/*
 * Wraps the admin user endpoints over ApiClient. Each method builds a path and a JSON body, sends
 * it, and reads back at most one field or list. User rows are returned as raw JSONObjects. Write
 * calls return nothing and let ApiClient's errors propagate.
 */
package dev.fenlevio.app.data

import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * Admin-эндпоинты (`/admin/users`).
 */
class AdminApi(private val api: ApiClient) {

    suspend fun users(query: String = "", sortBy: String = "created_at", sortDir: String = "desc"): List<JSONObject> {
        // Only query is URL-encoded, so "ann smith" becomes "ann+smith". sortBy and sortDir are
        // inserted as given.
        val q = URLEncoder.encode(query, "UTF-8")
        val raw = api.get("/admin/users?limit=300&query=$q&sort_by=$sortBy&sort_dir=$sortDir")
        // A body that fails to parse or lacks "users" yields an empty list instead of an error.
        val arr = runCatching { JSONObject(raw).getJSONArray("users") }.getOrNull() ?: JSONArray()
        return (0 until arr.length()).map { arr.getJSONObject(it) }
    }

    suspend fun createUser(login: String, password: String, displayName: String, modules: String) {
        val body = JSONObject().put("login", login).put("password", password).put("modules", modules)
        // A blank display name is left out of the body entirely.
        if (displayName.isNotBlank()) body.put("display_name", displayName)
        api.post("/admin/users", body)
    }

    suspend fun setPassword(userId: String, newPassword: String) {
        // userId goes into the path unencoded.
        api.patch("/admin/users/$userId/password", JSONObject().put("new_password", newPassword))
    }

    suspend fun deleteUser(userId: String) {
        api.delete("/admin/users/$userId")
    }

    /** Сбросить другие сессии этого пользователя.
     *  Вернёт число отозванных. */
    suspend fun logoutOthers(userId: String): Int {
        val raw = api.post("/admin/users/$userId/logout-others", JSONObject())
        // A missing "revoked" field gives 0, but an unparseable body throws.
        return JSONObject(raw).optInt("revoked", 0)
    }

    /** PATCH /admin/users/{id} — редактирование. Поле null → не отправляется. */
    suspend fun updateUser(
        userId: String,
        displayName: String? = null,
        login: String? = null,
        isActive: Boolean? = null,
        modules: String? = null,
        mailLogin: String? = null,
        filesLogin: String? = null,
    ) {
        // Only non-null arguments are put, so isActive = false alone sends {"is_active": false},
        // and all-null sends {}.
        val body = JSONObject()
        displayName?.let { body.put("display_name", it) }
        login?.let { body.put("login", it) }
        isActive?.let { body.put("is_active", it) }
        modules?.let { body.put("modules", it) }
        mailLogin?.let { body.put("mail_login", it) }
        filesLogin?.let { body.put("files_login", it) }
        api.patch("/admin/users/$userId", body)
    }
}
