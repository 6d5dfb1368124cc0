// Stub of the Seafile file server as data/SeafileApi calls it (/api2/…, /api/v2.1/…, the upload and
// download links under /seafhttp/…, share links /f/… and /d/…, the web editor's /client-login/), in
// memory: libraries keep their folders and files with their bytes, plus stars, share links, tags and
// file history. A Seafile account is a chat user from stubs/seed.json: its `files_login` when the admin
// set one, else its e-mail, with the chat password; the other calls carry `Authorization: Token …`.
package dev.fenlevio.stub

import java.net.URLDecoder
import java.util.TreeMap
import java.util.UUID
import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.json.JSONObject

internal class Seafile(private val s: StubServer) {
    private class Repo(val id: String, var name: String, var owner: String) {
        var keepDays = -1
        /** path → bytes; null marks a folder. The root "/" is always there. */
        val files = TreeMap<String, ByteArray?>().apply { put("/", null) }
        val mtimes = HashMap<String, Long>()
        /** file path → its versions, newest first. */
        val history = HashMap<String, MutableList<JSONObject>>()
        val mtime get() = mtimes.values.maxOrNull() ?: 0L
    }

    private val tokens = HashMap<String, String>()            // token → user id
    private val repos = LinkedHashMap<String, Repo>()
    private val starred = HashMap<String, MutableList<Pair<String, String>>>()   // user id → (repo id, path)
    private val links = LinkedHashMap<String, JSONObject>()   // token → share link
    private val repoTags = HashMap<String, MutableList<JSONObject>>()
    private val fileTags = HashMap<String, MutableList<JSONObject>>()
    private val transfer = HashMap<String, Triple<String, String, String>>()  // link token → (user, repo, path)
    private val clientLogins = HashMap<String, String>()      // one-time web token → user id
    private var seq = 0

    private fun now() = System.currentTimeMillis() / 1000
    private fun err(code: Int, msg: String) = s.json(JSONObject().put("error_msg", msg)).setResponseCode(code)
    private fun ok() = s.json(JSONObject().put("success", true))
    private fun text(t: String) = MockResponse().setHeader("Content-Type", "text/plain").setBody(t)
    private fun account(u: JSONObject) = u.optString("files_login").takeIf { it.isNotBlank() && it != "null" } ?: u.optString("email")
    private fun userByAccount(a: String) = s.users.values.firstOrNull { account(it).equals(a.trim(), ignoreCase = true) }
    private fun origin(c: StubServer.Call) = c.req.requestUrl!!.let { "${it.scheme}://${it.host}:${it.port}" }
    private fun norm(p: String?) = "/" + p.orEmpty().trim('/')
    private fun parent(p: String) = p.substringBeforeLast('/').ifEmpty { "/" }
    private fun child(dir: String, name: String) = if (dir == "/") "/$name" else "$dir/$name"
    private fun form(c: StubServer.Call): Map<String, String> = String(c.bytes).split('&').filter { '=' in it }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    fun route(c: StubServer.Call): MockResponse? {
        val p = c.path
        if (p.startsWith("/seafhttp/")) return transferRoute(c)
        if (c.method == "GET" && (p.startsWith("/f/") || p.startsWith("/d/"))) return publicLink(c.seg.getOrNull(1))
        if (p == "/client-login") return webEditor(c)
        if (!p.startsWith("/api2/") && !p.startsWith("/api/v2.1/")) return null
        if (c.method == "POST" && p == "/api2/auth-token") {
            val f = form(c)
            val u = userByAccount(f["username"].orEmpty())
            if (u == null || u.getString("password") != f["password"]) return s.json(JSONObject().put("non_field_errors",
                JSONArray().put("Unable to login with provided credentials."))).setResponseCode(400)
            val t = UUID.randomUUID().toString().replace("-", "")
            tokens[t] = u.getString("id")
            return s.json(JSONObject().put("token", t))
        }
        val me = tokens[c.req.getHeader("Authorization")?.removePrefix("Token ")?.trim()] ?: return s.json(JSONObject().put("detail", "Invalid token")).setResponseCode(401)
        val user = s.users.getValue(me)
        val seg = c.seg
        return when {
            c.method == "GET" && p == "/api2/account/info" -> s.json(JSONObject().put("email", account(user)).put("name", user.optString("display_name"))
                .put("login_id", user.optString("login")).put("usage", repos.values.filter { it.owner == me }.sumOf { r -> r.files.values.sumOf { it?.size ?: 0 }.toLong() })
                .put("total", 10L shl 30))
            c.method == "POST" && p == "/api2/client-login" -> UUID.randomUUID().toString().let { clientLogins[it] = me; s.json(JSONObject().put("token", it)) }
            p == "/api/v2.1/share-links" -> when (c.method) {
                "GET" -> s.json(JSONArray(links.values.filter { it.optString("user_id") == me && (c.query("repo_id") == null || it.optString("repo_id") == c.query("repo_id")) }
                    .map { JSONObject(it.toString()).apply { remove("user_id") } }))
                "POST" -> createLink(c, me)
                else -> null
            }
            seg.take(3) == listOf("api", "v2.1", "share-links") && seg.size == 4 && c.method == "DELETE" ->
                if (links[seg[3]]?.optString("user_id") == me) { links.remove(seg[3]); ok() } else err(404, "Ссылка не найдена")
            p == "/api/v2.1/starred-items" -> starredRoute(c, me)
            p == "/api2/repos" && c.method == "GET" -> s.json(JSONArray(repos.values.filter { it.owner == me }.map { repoJson(it) }))
            p == "/api2/repos" && c.method == "POST" -> {
                val name = form(c)["name"].orEmpty().trim()
                if (name.isEmpty()) return err(400, "Нужно название")
                val r = Repo(UUID.randomUUID().toString(), name, me).also { it.mtimes["/"] = now(); repos[it.id] = it }
                s.json(JSONObject().put("repo_id", r.id).put("repo_name", r.name))
            }
            seg[0] == "api2" && seg.getOrNull(1) == "repos" || seg.take(3) == listOf("api", "v2.1", "repos") -> {
                val base = if (seg[0] == "api2") 2 else 3
                val r = repos[seg.getOrNull(base)]?.takeIf { it.owner == me } ?: return err(404, "Библиотека не найдена")
                repoRoute(c, me, user, r, seg.drop(base + 1).joinToString("/"), api2 = seg[0] == "api2")
            }
            else -> null
        }
    }

    /**
     * Permission is always "rw" and encrypted is always false here, whatever the library; Seafile
     * reports each library's real values.
     */
    private fun repoJson(r: Repo) = JSONObject().put("id", r.id).put("name", r.name).put("size", r.files.values.sumOf { it?.size ?: 0 }.toLong())
        .put("mtime", r.mtime).put("permission", "rw").put("encrypted", false).put("owner", account(s.users.getValue(r.owner))).put("type", "repo")

    private fun repoRoute(c: StubServer.Call, me: String, user: JSONObject, r: Repo, rest: String, api2: Boolean): MockResponse? {
        val path = norm(c.query("p"))
        return when {
            rest == "" && c.method == "POST" && c.query("op") == "rename" -> {
                r.name = form(c)["repo_name"]?.trim()?.ifEmpty { null } ?: return err(400, "Нужно название"); ok()
            }
            rest == "" && c.method == "DELETE" -> {
                // The library and its links, stars and tags are dropped outright here, while
                // Seafile moves a deleted library to a trash from which it can be restored.
                repos.remove(r.id); links.values.removeAll { it.optString("repo_id") == r.id }
                starred.values.forEach { l -> l.removeAll { it.first == r.id } }; repoTags.remove(r.id); fileTags.remove(r.id); ok()
            }
            rest == "history-limit" && c.method == "GET" -> s.json(JSONObject().put("keep_days", r.keepDays))
            rest == "history-limit" && c.method == "PUT" -> {
                r.keepDays = form(c)["keep_days"]?.toIntOrNull() ?: return err(400, "Нужно число дней")
                s.json(JSONObject().put("keep_days", r.keepDays))
            }
            rest == "owner" && c.method == "PUT" -> {
                r.owner = userByAccount(form(c)["owner"].orEmpty())?.getString("id") ?: return err(404, "Пользователь не найден"); ok()
            }
            rest == "dir" && c.method == "GET" && !api2 -> {
                if (r.files[path] != null || path !in r.files) return err(404, "Папка не найдена")
                val mine = starred[me].orEmpty()
                s.json(JSONObject().put("dirent_list", JSONArray(r.files.keys.filter { it != "/" && parent(it) == path }.map { k ->
                    val b = r.files[k]
                    JSONObject().put("type", if (b == null) "dir" else "file").put("name", k.substringAfterLast('/')).put("size", b?.size ?: 0)
                        .put("mtime", r.mtimes[k] ?: 0).put("permission", "rw").put("starred", (r.id to k) in mine)
                })))
            }
            (rest == "dir" || rest == "file") && c.method == "POST" && api2 -> {
                val f = form(c)
                when (f["operation"]) {
                    "mkdir" -> {
                        if (path in r.files) return err(400, "Такое имя уже есть")
                        if (r.files[parent(path)] != null || parent(path) !in r.files) return err(404, "Папка не найдена")
                        r.files[path] = null; r.mtimes[path] = now(); ok()
                    }
                    "rename" -> {
                        val name = f["newname"].orEmpty().trim('/', ' ')
                        if (name.isEmpty() || path == "/" || path !in r.files) return err(400, "Нельзя переименовать")
                        val to = child(parent(path), name)
                        if (to in r.files) return err(400, "Такое имя уже есть")
                        moveTree(r, path, r, to, user, "Переименован"); ok()
                    }
                    else -> err(400, "Неизвестная операция")
                }
            }
            (rest == "dir" || rest == "file") && c.method == "POST" -> {
                val op = c.body.optString("operation")
                val dst = repos[c.body.optString("dst_repo")]?.takeIf { it.owner == me } ?: return err(404, "Библиотека не найдена")
                val dstDir = norm(c.body.optString("dst_dir"))
                if (path == "/" || path !in r.files || dstDir !in dst.files || dst.files[dstDir] != null) return err(404, "Нет такого пути")
                if (dst === r && (dstDir == path || dstDir.startsWith("$path/"))) return err(400, "Нельзя поместить папку в саму себя")
                val to = freeName(dst, dstDir, path.substringAfterLast('/'))
                when (op) {
                    "move" -> moveTree(r, path, dst, to, user, "Перемещён")
                    "copy" -> r.files.filterKeys { it == path || it.startsWith("$path/") }.forEach { (k, b) ->
                        val nk = to + k.removePrefix(path)
                        dst.files[nk] = b; dst.mtimes[nk] = now()
                        if (b != null) version(dst, nk, b.size, user, "Скопирован")
                    }
                    else -> return err(400, "Неизвестная операция")
                }
                s.json(JSONObject().put("success", true).put("obj_name", to.substringAfterLast('/')))
            }
            (rest == "dir" || rest == "file") && c.method == "DELETE" -> {
                if (path == "/" || path !in r.files) return err(404, "Нет такого пути")
                // Files, folders and their history are erased outright here, while Seafile keeps
                // deleted items restorable from the library's trash and history.
                r.files.keys.filter { it == path || it.startsWith("$path/") }.forEach { r.files.remove(it); r.mtimes.remove(it); r.history.remove(it) }
                ok()
            }
            rest == "file" && c.method == "GET" -> {
                if (r.files[path] == null) return err(404, "Файл не найден")
                text("${origin(c)}/seafhttp/files/${newTransfer(me, r, path)}/${path.substringAfterLast('/')}")
            }
            rest == "upload-link" && c.method == "GET" -> {
                if (path !in r.files || r.files[path] != null) return err(404, "Папка не найдена")
                text("${origin(c)}/seafhttp/upload-api/${newTransfer(me, r, path)}")
            }
            rest == "file/history" && c.method == "GET" -> {
                val f = norm(c.query("path"))
                if (r.files[f] == null) return err(404, "Файл не найден")
                val all = r.history[f].orEmpty()
                val per = c.query("per_page")?.toIntOrNull() ?: 25
                val page = c.query("page")?.toIntOrNull() ?: 1
                s.json(JSONObject().put("data", JSONArray(all.drop((page - 1) * per).take(per))).put("page", page).put("total_count", all.size))
            }
            rest == "repo-tags" && c.method == "GET" -> s.json(JSONObject().put("repo_tags", JSONArray(repoTags[r.id].orEmpty())))
            rest == "repo-tags" && c.method == "POST" -> {
                val name = c.body.optString("name").trim()
                if (name.isEmpty()) return err(400, "Нужно имя тега")
                val t = JSONObject().put("repo_tag_id", ++seq).put("repo_id", r.id).put("tag_name", name).put("tag_color", c.body.optString("color", "#E9475A"))
                repoTags.getOrPut(r.id) { ArrayList() }.add(t)
                s.json(JSONObject().put("repo_tag", t))
            }
            rest == "file-tags" && c.method == "GET" -> {
                val f = norm(c.query("file_path"))
                s.json(JSONObject().put("file_tags", JSONArray(fileTags[r.id].orEmpty().filter { it.getString("file_path") == f })))
            }
            rest == "file-tags" && c.method == "POST" -> {
                val f = norm(c.body.optString("file_path"))
                val tag = repoTags[r.id].orEmpty().firstOrNull { it.getInt("repo_tag_id") == c.body.optInt("repo_tag_id") } ?: return err(404, "Тег не найден")
                if (r.files[f] == null) return err(404, "Файл не найден")
                val ft = JSONObject().put("file_tag_id", ++seq).put("repo_tag_id", tag.getInt("repo_tag_id")).put("tag_name", tag.getString("tag_name"))
                    .put("tag_color", tag.getString("tag_color")).put("file_path", f)
                fileTags.getOrPut(r.id) { ArrayList() }.add(ft)
                s.json(JSONObject().put("file_tag", ft))
            }
            rest.startsWith("file-tags/") && c.method == "DELETE" -> {
                val id = rest.substringAfter('/').toIntOrNull()
                if (fileTags[r.id]?.removeAll { it.getInt("file_tag_id") == id } == true) ok() else err(404, "Тег не найден")
            }
            else -> null
        }
    }

    /** Moves [from] (a file or a whole folder) to [to], carrying times, history, tags, stars and links. */
    private fun moveTree(r: Repo, from: String, dst: Repo, to: String, user: JSONObject, what: String) {
        val keys = r.files.keys.filter { it == from || it.startsWith("$from/") }
        for (k in keys) {
            val nk = to + k.removePrefix(from)
            val b = r.files.remove(k)
            dst.files[nk] = b; dst.mtimes[nk] = r.mtimes.remove(k) ?: now()
            r.history.remove(k)?.let { dst.history[nk] = it }
            if (b != null) version(dst, nk, b.size, user, what)
            fileTags[r.id]?.filter { it.getString("file_path") == k }?.forEach { t ->
                fileTags[r.id]!!.remove(t); fileTags.getOrPut(dst.id) { ArrayList() }.add(t.put("file_path", nk))
            }
            starred.values.forEach { l -> l.replaceAll { if (it == r.id to k) dst.id to nk else it } }
            links.values.filter { it.getString("repo_id") == r.id && it.getString("path") == k }
                .forEach { it.put("repo_id", dst.id).put("path", nk).put("obj_name", nk.substringAfterLast('/')) }
        }
    }

    /** Seafile's way with a taken name: "a.txt" becomes "a (1).txt". */
    private fun freeName(r: Repo, dir: String, name: String): String {
        var candidate = child(dir, name)
        var n = 1
        val stem = name.substringBeforeLast('.'); val ext = if ('.' in name) "." + name.substringAfterLast('.') else ""
        while (candidate in r.files) candidate = child(dir, "$stem (${n++})$ext")
        return candidate
    }

    private fun version(r: Repo, path: String, size: Int, user: JSONObject, what: String) {
        r.history.getOrPut(path) { ArrayList() }.add(0, JSONObject().put("commit_id", UUID.randomUUID().toString().replace("-", ""))
            .put("ctime", now()).put("creator_name", user.optString("display_name")).put("creator_email", account(user))
            .put("size", size).put("path", path).put("description", what))
    }

    /**
     * Transfer tokens here are never removed or timed out, so a download link can be read any
     * number of times. Seafile's file access tokens expire and serve one download unless reuse=1
     * is asked for.
     */
    private fun newTransfer(me: String, r: Repo, path: String) = UUID.randomUUID().toString().also { transfer[it] = Triple(me, r.id, path) }

    /** The upload and download links that the API hands out. */
    private fun transferRoute(c: StubServer.Call): MockResponse {
        val (me, rid, path) = transfer[c.seg.getOrNull(2)] ?: return err(404, "Ссылка устарела")
        val r = repos[rid] ?: return err(404, "Библиотека не найдена")
        return when {
            c.method == "GET" && c.seg[1] == "files" -> r.files[path]?.let { MockResponse().setHeader("Content-Type", s.mimeOf(path)).setBody(okio.Buffer().write(it)) }
                ?: err(404, "Файл не найден")
            c.method == "POST" && c.seg[1] == "upload-api" -> {
                val (name, bytes) = c.parts["file"] ?: return err(400, "Нет файла")
                val dir = norm(c.parts["parent_dir"]?.second?.let { String(it) } ?: path)
                if (dir !in r.files || r.files[dir] != null) return err(404, "Папка не найдена")
                val to = freeName(r, dir, name.substringAfterLast('/'))
                r.files[to] = bytes; r.mtimes[to] = now()
                version(r, to, bytes.size, s.users.getValue(me), "Добавлен")
                // The reply here is a random UUID unrelated to the stored file, whereas Seafile
                // answers an upload with the new file's id.
                text(UUID.randomUUID().toString())
            }
            else -> err(404, "Нет такого пути")
        }
    }

    /**
     * Only repo_id and path are read here; a password, expiry or permissions in the request are
     * ignored, though Seafile applies them to the link.
     */
    private fun createLink(c: StubServer.Call, me: String): MockResponse {
        val r = repos[c.body.optString("repo_id")]?.takeIf { it.owner == me } ?: return err(404, "Библиотека не найдена")
        val path = norm(c.body.optString("path"))
        if (path !in r.files) return err(404, "Нет такого пути")
        links.values.firstOrNull { it.getString("repo_id") == r.id && it.getString("path") == path }?.let { return s.json(it) }
        val token = UUID.randomUUID().toString().replace("-", "").take(20)
        val dir = r.files[path] == null
        val l = JSONObject().put("token", token).put("link", "${origin(c)}/${if (dir) "d" else "f"}/$token/").put("repo_id", r.id)
            .put("repo_name", r.name).put("path", path).put("obj_name", if (path == "/") r.name else path.substringAfterLast('/'))
            .put("is_dir", dir).put("view_cnt", 0).put("ctime", now()).put("username", account(s.users.getValue(me))).put("user_id", me)
        links[token] = l
        return s.json(JSONObject(l.toString()).apply { remove("user_id") })
    }

    /** A share link opened by anyone: a file's bytes, or a folder's names one a line. */
    private fun publicLink(token: String?): MockResponse {
        val l = links[token] ?: return err(404, "Ссылка не найдена")
        val r = repos.getValue(l.getString("repo_id"))
        val path = l.getString("path")
        l.put("view_cnt", l.getInt("view_cnt") + 1)
        // Raw bytes, or the folder's paths one per line, are returned here. Seafile answers /f/
        // and /d/ with an HTML page and gives raw content only through its download forms. A
        // folder listing here also includes every nested path, not just direct children.
        return r.files[path]?.let { MockResponse().setHeader("Content-Type", s.mimeOf(path)).setBody(okio.Buffer().write(it)) }
            ?: text(r.files.keys.filter { it != "/" && (path == "/" || it.startsWith("$path/")) }.joinToString("\n"))
    }

    private fun starredRoute(c: StubServer.Call, me: String): MockResponse? {
        val mine = starred.getOrPut(me) { ArrayList() }
        return when (c.method) {
            "GET" -> s.json(JSONObject().put("starred_item_list", JSONArray(mine.mapNotNull { (rid, p) ->
                val r = repos[rid] ?: return@mapNotNull null
                JSONObject().put("repo_id", rid).put("repo_name", r.name).put("path", p).put("is_dir", r.files[p] == null)
                    .put("obj_name", if (p == "/") r.name else p.substringAfterLast('/')).put("mtime", r.mtimes[p] ?: 0)
            })))
            "POST" -> {
                val key = c.body.optString("repo_id") to norm(c.body.optString("path"))
                if (repos[key.first]?.files?.containsKey(key.second) != true) return err(404, "Нет такого пути")
                if (key !in mine) mine.add(key)
                ok()
            }
            "DELETE" -> { mine.remove(c.query("repo_id").orEmpty() to norm(c.query("path"))); ok() }
            else -> null
        }
    }

    /** The web editor's sign-in (/client-login/?token=&next=/lib/<repo>/file<path>): a page with the file. */
    private fun webEditor(c: StubServer.Call): MockResponse {
        // The one-time token is consumed either way. This stub renders its own page with the file
        // text, while Seafile signs the browser in and redirects to `next`.
        val me = clientLogins.remove(c.query("token")) ?: return err(403, "Токен недействителен")
        val next = c.query("next").orEmpty()
        val r = repos[next.removePrefix("/lib/").substringBefore('/')]?.takeIf { it.owner == me } ?: return err(404, "Библиотека не найдена")
        val path = norm(next.substringAfter("/file", ""))
        val b = r.files[path] ?: return err(404, "Файл не найден")
        fun esc(t: String) = t.replace("&", "&amp;").replace("<", "&lt;")
        return MockResponse().setHeader("Content-Type", "text/html; charset=utf-8")
            .setBody("<html><body><h3>${esc(path.substringAfterLast('/'))}</h3><pre>${esc(String(b))}</pre></body></html>")
    }
}
