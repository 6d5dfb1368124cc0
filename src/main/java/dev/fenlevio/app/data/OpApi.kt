package dev.fenlevio.app.data

import java.io.IOException
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** HTTP-слой OpenProject: API v3 (HAL+JSON) с OAuth-токеном [token]. Вызовы блокирующие. */
class OpApi(private val token: String) {
    private val base = Config.OP_BASE + "/api/v3"

    private fun exec(b: Request.Builder): JSONObject {
        val resp = try {
            superClient.newCall(b.header("Authorization", "Bearer $token").header("Accept", "application/hal+json").build()).execute()
        } catch (e: IOException) {
            throw RuntimeException("Нет соединения. Проверьте интернет.")
        }
        resp.use { r ->
            val s = r.body?.string().orEmpty()
            if (r.isSuccessful) return JSONObject(s.ifBlank { "{}" })
            // Ошибка API v3: {"_type":"Error","errorIdentifier":…,"message":…}
            throw RuntimeException(runCatching { JSONObject(s).optString("message") }.getOrNull()?.takeIf { it.isNotBlank() } ?: "Ошибка ${r.code}")
        }
    }

    private fun get(path: String) = exec(Request.Builder().url(base + path))

    private fun send(method: String, path: String, json: JSONObject) =
        exec(Request.Builder().url(base + path).method(method, json.toString().toRequestBody("application/json".toMediaType())))

    /** Элементы коллекции: _embedded.elements. */
    private fun elements(path: String): List<JSONObject> {
        val arr = get(path).optJSONObject("_embedded")?.optJSONArray("elements") ?: return emptyList()
        return (0 until arr.length()).map { arr.getJSONObject(it) }
    }

    private fun link(href: String?) = JSONObject().put("href", href ?: JSONObject.NULL)

    fun projects(): List<JSONObject> = elements("/projects?pageSize=1000")
    fun workPackages(projectId: Int): List<JSONObject> = elements("/projects/$projectId/work_packages?pageSize=1000")
    fun types(): List<JSONObject> = elements("/types")
    fun statuses(): List<JSONObject> = elements("/statuses")
    fun availableAssignees(projectId: Int): List<JSONObject> = elements("/projects/$projectId/available_assignees")
    fun activities(wpId: Int): List<JSONObject> = elements("/work_packages/$wpId/activities")

    fun workPackage(id: Int): JSONObject = get("/work_packages/$id")
    fun me(): JSONObject = get("/users/me")

    /** Проект; с [parentId] — подпроект. */
    fun createProject(name: String, parentId: Int?): JSONObject =
        send("POST", "/projects", JSONObject().put("name", name)
            .put("_links", JSONObject().put("parent", link(parentId?.let { "/api/v3/projects/$it" }))))

    fun createWorkPackage(projectId: Int, subject: String, typeHref: String): JSONObject =
        send("POST", "/projects/$projectId/work_packages", JSONObject().put("subject", subject)
            .put("_links", JSONObject().put("type", link(typeHref))))

    /** Правка одной ссылки задачи; [lock] — её lockVersion, устаревшая даёт 409. */
    private fun patch(wpId: Int, lock: Int, rel: String, href: String?): JSONObject =
        send("PATCH", "/work_packages/$wpId", JSONObject().put("lockVersion", lock).put("_links", JSONObject().put(rel, link(href))))

    fun setStatus(wpId: Int, href: String, lock: Int): JSONObject = patch(wpId, lock, "status", href)

    /** null в [href] снимает исполнителя. */
    fun setAssignee(wpId: Int, href: String?, lock: Int): JSONObject? = patch(wpId, lock, "assignee", href)

    fun addComment(wpId: Int, body: String): JSONObject =
        send("POST", "/work_packages/$wpId/activities", JSONObject().put("comment", JSONObject().put("raw", body)))

    companion object {
        fun idOf(o: JSONObject): Int = o.getInt("id")

        /** id родительского проекта из _links.parent.href или null для корневого. */
        fun parentIdOf(p: JSONObject): Int? = href(p, "parent")?.substringAfterLast('/')?.toIntOrNull()

        fun lockVersion(wp: JSONObject?): Int = wp?.optInt("lockVersion") ?: 0

        /** _links.[rel].href; пустая ссылка (href: null) — null. */
        fun href(o: JSONObject, rel: String): String? =
            o.optJSONObject("_links")?.optJSONObject(rel)?.takeUnless { it.isNull("href") }?.optString("href")?.takeIf { it.isNotBlank() }

        /** Логин + пароль → (access, refresh): OAuth2 password grant на POST /oauth/token. */
        fun login(username: String, password: String): Pair<String, String> {
            val body = FormBody.Builder().add("grant_type", "password").add("username", username).add("password", password).build()
            superClient.newCall(Request.Builder().url(Config.OP_BASE + "/oauth/token").post(body).build()).execute().use { r ->
                val s = r.body?.string().orEmpty()
                if (!r.isSuccessful) throw RuntimeException("Вход не удался (${r.code})")
                val j = JSONObject(s)
                return j.getString("access_token") to j.optString("refresh_token")
            }
        }
    }
}
