// Stub of the OpenProject server that the OpenProject app calls: its API v3 under /api/v3 (HAL+JSON)
// and the OAuth token endpoint POST /oauth/token (password grant: username, password →
// access_token, refresh_token; the refresh grant is not served, the app never asks for it), in
// memory. Its users are the seeded accounts (ids in seed order), types and statuses come from
// stubs/seed.json (the first status is the default). Projects nest by their parent link, work
// packages carry lockVersion (a PATCH with a stale one answers 409), activities grow with comments
// and changes.
package dev.fenlevio.stub

import java.io.File
import java.net.URLDecoder
import java.time.Instant
import java.util.UUID
import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.json.JSONObject

internal class OpenProject(private val s: StubServer, seed: File) {
    private val types: List<JSONObject>
    private val statuses: List<JSONObject>
    private val tokens = HashMap<String, String>()   // access token → login
    private val projects = LinkedHashMap<Int, JSONObject>()
    private val workPackages = LinkedHashMap<Int, JSONObject>()
    private val activities = HashMap<Int, MutableList<JSONObject>>()
    private var lastId = 0

    init {
        val op = JSONObject(seed.readText()).getJSONObject("openproject")
        types = named(op.getJSONArray("types"), "Type", "types")
        statuses = named(op.getJSONArray("statuses"), "Status", "statuses")
    }

    private fun named(a: JSONArray, type: String, path: String) = List(a.length()) { i ->
        JSONObject().put("_type", type).put("id", i + 1).put("name", a.getString(i)).put("_links", JSONObject().put("self", link("/api/v3/$path/${i + 1}", a.getString(i))))
    }

    private fun link(href: String?, title: String?) = JSONObject().put("href", href ?: JSONObject.NULL).apply { if (title != null) put("title", title) }
    private fun self(o: JSONObject): JSONObject = o.getJSONObject("_links").getJSONObject("self")
    private fun hrefIn(b: JSONObject, rel: String): String? = b.optJSONObject("_links")?.optJSONObject(rel)?.takeUnless { it.isNull("href") }?.optString("href")
    private fun find(list: Collection<JSONObject>, href: String?) = list.firstOrNull { self(it).getString("href") == href }

    private fun users() = s.users.values.mapIndexed { i, u ->
        val name = u.optString("display_name")
        JSONObject().put("_type", "User").put("id", i + 1).put("login", u.getString("login")).put("name", name)
            .put("_links", JSONObject().put("self", link("/api/v3/users/${i + 1}", name)))
    }

    /**
     * Every collection comes whole, with count equal to total and no pageSize or offset, whereas
     * OpenProject pages its collections.
     */
    private fun collection(items: List<JSONObject>) = s.json(JSONObject().put("_type", "Collection").put("total", items.size).put("count", items.size)
        .put("_embedded", JSONObject().put("elements", JSONArray(items))))

    private fun err(code: Int, id: String, message: String) = s.json(JSONObject().put("_type", "Error")
        .put("errorIdentifier", "urn:openproject-org:api:v3:errors:$id").put("message", message)).setResponseCode(code)

    fun route(c: StubServer.Call): MockResponse? {
        if (c.method == "POST" && c.path == "/oauth/token") return token(String(c.bytes))
        if (!c.path.startsWith("/api/v3/")) return null
        val login = tokens[c.req.getHeader("Authorization")?.removePrefix("Bearer ")?.trim()] ?: return err(401, "Unauthenticated", "Нужен вход в OpenProject")
        val me = users().first { it.getString("login") == login }
        val seg = c.seg.drop(2)   // after api/v3
        val id = seg.getOrNull(1)?.toIntOrNull()
        val sub = seg.getOrNull(2)
        return when {
            c.method == "GET" && seg == listOf("users", "me") -> s.json(me)
            c.method == "GET" && seg == listOf("types") -> collection(types)
            c.method == "GET" && seg == listOf("statuses") -> collection(statuses)
            c.method == "GET" && seg == listOf("projects") -> collection(projects.values.toList())
            c.method == "POST" && seg == listOf("projects") -> createProject(c.body)
            seg[0] == "projects" && projects[id] == null -> err(404, "NotFound", "Нет такого проекта")
            seg[0] == "projects" -> when {
                // Every seeded user is offered, while OpenProject lists only project members who
                // may be assigned.
                c.method == "GET" && sub == "available_assignees" -> collection(users())
                c.method == "GET" && sub == "work_packages" ->
                    collection(workPackages.values.filter { it.getJSONObject("_links").getJSONObject("project").getString("href") == "/api/v3/projects/$id" })
                c.method == "POST" && sub == "work_packages" -> createWorkPackage(projects.getValue(id!!), c.body, me)
                else -> null
            }
            seg[0] != "work_packages" -> null
            workPackages[id] == null -> err(404, "NotFound", "Нет такой задачи")
            c.method == "GET" && sub == "activities" -> collection(activities[id].orEmpty())
            c.method == "POST" && sub == "activities" -> {
                val raw = c.body.optJSONObject("comment")?.optString("raw").orEmpty().trim()
                if (raw.isEmpty()) err(422, "PropertyConstraintViolation", "Комментарий пуст")
                else s.json(activity(id!!, me, raw, emptyList())).setResponseCode(201)
            }
            c.method == "GET" && sub == null -> s.json(workPackages.getValue(id!!))
            c.method == "PATCH" && sub == null -> patch(workPackages.getValue(id!!), c.body, me)
            else -> null
        }
    }

    private fun token(form: String): MockResponse {
        val f = form.split('&').associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
        if (f["grant_type"] != "password") return s.json(JSONObject().put("error", "unsupported_grant_type")).setResponseCode(400)
        val u = s.users.values.firstOrNull { it.getString("login").equals(f["username"], ignoreCase = true) && it.getString("password") == f["password"] }
            ?: return s.json(JSONObject().put("error", "invalid_grant").put("error_description", "Неверный логин или пароль")).setResponseCode(400)
        val access = UUID.randomUUID().toString()
        // Tokens are kept for the stub's whole lifetime and never expire, though the response
        // below announces expires_in 7200; an OAuth server rejects an access token once it has
        // expired.
        tokens[access] = u.getString("login")
        return s.json(JSONObject().put("access_token", access).put("refresh_token", UUID.randomUUID().toString()).put("token_type", "bearer").put("expires_in", 7200))
    }

    private fun createProject(b: JSONObject): MockResponse {
        val name = b.optString("name").trim()
        if (name.isEmpty()) return err(422, "PropertyConstraintViolation", "Название не может быть пустым")
        val parentHref = hrefIn(b, "parent")
        val parent = parentHref?.let { find(projects.values, it) ?: return err(422, "PropertyConstraintViolation", "Нет такого родительского проекта") }
        // One counter numbers projects, work packages and activities alike, unlike OpenProject's
        // separate ids per resource; a posted identifier is ignored here, whereas OpenProject
        // accepts one.
        val id = ++lastId
        val p = JSONObject().put("_type", "Project").put("id", id).put("identifier", "project-$id").put("name", name)
            .put("_links", JSONObject().put("self", link("/api/v3/projects/$id", name)).put("parent", parent?.let(::self) ?: link(null, null)))
        projects[id] = p
        return s.json(p).setResponseCode(201)
    }

    private fun createWorkPackage(project: JSONObject, b: JSONObject, me: JSONObject): MockResponse {
        val subject = b.optString("subject").trim()
        if (subject.isEmpty()) return err(422, "PropertyConstraintViolation", "Тема не может быть пустой")
        // Only subject and type are read from the body; OpenProject also takes fields such as
        // description and assignee on create.
        val type = hrefIn(b, "type")?.let { find(types, it) ?: return err(422, "PropertyConstraintViolation", "Нет такого типа") } ?: types[0]
        val id = ++lastId
        val wp = JSONObject().put("_type", "WorkPackage").put("id", id).put("subject", subject).put("lockVersion", 0)
            .put("createdAt", Instant.now().toString()).put("_links", JSONObject().put("self", link("/api/v3/work_packages/$id", subject))
                .put("project", self(project)).put("type", self(type)).put("status", self(statuses[0]))
                .put("assignee", link(null, null)).put("author", self(me)))
        workPackages[id] = wp
        activity(id, me, "", listOf("Задача создана"))
        return s.json(wp).setResponseCode(201)
    }

    /** Правка статуса и/или исполнителя; lockVersion должен совпасть с текущим, иначе 409. */
    private fun patch(wp: JSONObject, b: JSONObject, me: JSONObject): MockResponse {
        if (b.optInt("lockVersion", -1) != wp.getInt("lockVersion"))
            return err(409, "UpdateConflict", "Задачу уже изменил кто-то другой: обновите её и повторите.")
        val links = b.optJSONObject("_links") ?: JSONObject()
        val wl = wp.getJSONObject("_links")
        val details = ArrayList<String>()
        // Only status and assignee are applied; other properties are ignored yet still bump
        // lockVersion, whereas OpenProject also updates fields such as subject and description.
        if (links.has("status")) {
            val st = find(statuses, hrefIn(b, "status")) ?: return err(422, "PropertyConstraintViolation", "Нет такого статуса")
            details += "Статус: ${wl.getJSONObject("status").optString("title")} → ${st.getString("name")}"
            wl.put("status", self(st))
        }
        if (links.has("assignee")) {
            val u = hrefIn(b, "assignee")?.let { find(users(), it) ?: return err(422, "PropertyConstraintViolation", "Нет такого пользователя") }
            details += "Исполнитель: ${u?.getString("name") ?: "не назначен"}"
            wl.put("assignee", u?.let(::self) ?: link(null, null))
        }
        wp.put("lockVersion", wp.getInt("lockVersion") + 1).put("updatedAt", Instant.now().toString())
        activity(wp.getInt("id"), me, "", details)
        return s.json(wp)
    }

    private fun activity(wpId: Int, user: JSONObject, comment: String, details: List<String>): JSONObject {
        val id = ++lastId
        val a = JSONObject().put("_type", if (comment.isEmpty()) "Activity" else "Activity::Comment").put("id", id)
            .put("comment", JSONObject().put("format", "markdown").put("raw", comment))
            .put("details", JSONArray(details.map { JSONObject().put("format", "custom").put("raw", it) }))
            .put("createdAt", Instant.now().toString())
            .put("_links", JSONObject().put("self", link("/api/v3/activities/$id", null))
                .put("workPackage", self(workPackages.getValue(wpId))).put("user", self(user)))
        activities.getOrPut(wpId) { ArrayList() }.add(a)
        return a
    }
}
