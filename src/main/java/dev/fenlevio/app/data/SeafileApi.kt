/*
 * Wraps a Seafile server's HTTP API for one account token, covering libraries, directory listings,
 * file operations, share links, starred items, tags, history settings, uploads and downloads. Most
 * calls go through exec, which adds the token and JSON Accept headers, runs the request
 * synchronously on superClient and returns the body text, or throws RuntimeException with the
 * server's message or a status-based one. Public methods join relative paths onto
 * Config.FILES_BASE, encode file paths with enc, and turn the JSON into SfRepo, SfEntry,
 * JSONObject lists or single values. Uploads first fetch an upload link, then post a multipart
 * body whose ProgressBody reports fractions. The companion's login gets the token before an
 * instance exists.
 */
package dev.fenlevio.app.data

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.URLEncoder
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.FormBody
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okio.BufferedSink
import org.json.JSONArray
import org.json.JSONObject

/** HTTP-слой Seafile. */
class SeafileApi(private val token: String) {
    /**
     * Every relative path is appended to this prefix as is, so each path passed to get, form,
     * postJson, putForm and delete starts with "/".
     */
    private val base = Config.FILES_BASE

    /**
     * Applied inside exec, so every request built by the helpers below carries the token, but
     * fetchToFile and login do not.
     */
    private fun req(b: Request.Builder) =
        b.header("Authorization", "Token $token").header("Accept", "application/json")

    private fun exec(b: Request.Builder): String {
        // A connection or transfer IOException is replaced by one fixed user-facing message, whose
        // text does not carry the exception's details.
        val resp = try {
            superClient.newCall(req(b).build()).execute()
        } catch (e: IOException) {
            throw RuntimeException("Нет соединения. Проверьте интернет.")
        }
        // use closes the response whether the method returns or throws; the body is read before
        // the status check so errMsg can parse a failed response's body.
        resp.use { r ->
            val s = r.body?.string().orEmpty()
            if (r.isSuccessful) return s
            throw RuntimeException(errMsg(s, r.code))
        }
    }

    /**
     * Prefers error_msg, then detail; a non-JSON body makes JSONObject throw inside runCatching.
     * Example: {"detail":"Not found"} with 404 gives "Not found", while an HTML page with 404
     * gives "Ошибка 404".
     */
    private fun errMsg(body: String, code: Int): String =
        runCatching {
            val j = JSONObject(body)
            j.optString("error_msg").ifBlank { j.optString("detail") }
        }.getOrNull()?.takeIf { it.isNotBlank() } ?: "Ошибка $code"

    private fun get(path: String) = exec(Request.Builder().url(base + path))

    /**
     * Fields are added in argument order and sent as a URL-encoded POST form.
     */
    private fun form(path: String, vararg kv: Pair<String, String>): String {
        val fb = FormBody.Builder(); kv.forEach { fb.add(it.first, it.second) }
        return exec(Request.Builder().url(base + path).post(fb.build()))
    }

    private fun postJson(path: String, json: JSONObject) =
        exec(Request.Builder().url(base + path).post(json.toString().toRequestBody("application/json".toMediaType())))

    private fun delete(path: String) = exec(Request.Builder().url(base + path).delete())

    /**
     * Uses form encoding, so "/a b" becomes "%2Fa+b"; only values given to enc are encoded, while
     * repo ids and tokens go into URLs as they are.
     */
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    fun accountInfo(): JSONObject = JSONObject(get("/api2/account/info/"))

    /** Все ссылки общего доступа аккаунта — одним запросом. */
    fun allShareLinks(): List<JSONObject> {
        val arr = JSONArray(get("/api/v2.1/share-links/"))
        return (0 until arr.length()).map { arr.getJSONObject(it) }
    }

    fun repos(): List<SfRepo> {
        val arr = JSONArray(get("/api2/repos/"))
        // Missing fields fall back to "" or 0, and type to "repo"; distinctBy keeps the first
        // object per id, then newest mtime comes first.
        return (0 until arr.length()).map { arr.getJSONObject(it) }.map {
            SfRepo(it.optString("id"), it.optString("name"), it.optLong("size"), it.optLong("mtime"),
                it.optString("permission", ""), it.optBoolean("encrypted"), it.optString("owner"),
                it.optString("type", "repo"))
        }
            .distinctBy { it.id } // без дублей id
            .sortedByDescending { it.mtime }
    }

    // --- Репозитории ---
    fun createRepo(name: String): String {
        // Returns "" if the response has no repo_id.
        val j = JSONObject(form("/api2/repos/", "name" to name))
        return j.optString("repo_id")
    }

    fun renameRepo(repoId: String, newName: String) {
        // The query selects the rename operation and the form carries the new name.
        form("/api2/repos/$repoId/?op=rename", "repo_name" to newName)
    }

    fun deleteRepo(repoId: String) {
        delete("/api2/repos/$repoId/")
    }

    fun listDir(repoId: String, path: String): List<SfEntry> {
        // A response without dirent_list yields an empty list instead of an error.
        val json = JSONObject(get("/api/v2.1/repos/$repoId/dir/?p=${enc(path)}"))
        val arr = json.optJSONArray("dirent_list") ?: JSONArray()
        return (0 until arr.length()).map { arr.getJSONObject(it) }.map {
            // Only type "dir" counts as a directory. Sorting puts directories first, then names
            // ignoring case, so [b.txt, Docs, a.txt] becomes [Docs, a.txt, b.txt].
            SfEntry(it.optString("type") == "dir", it.optString("name"), it.optLong("size"),
                it.optLong("mtime"), it.optString("permission", ""), it.optBoolean("starred"))
        }.sortedWith(compareByDescending<SfEntry> { it.isDir }.thenBy { it.name.lowercase() })
    }

    // --- Управление файлами ---
    fun mkdir(repoId: String, path: String) {
        form("/api2/repos/$repoId/dir/?p=${enc(path)}", "operation" to "mkdir")
    }

    /**
     * Picks the "dir" or "file" endpoint segment shared by rename, deleteEntry, move and copy, so
     * isDir must match the entry's real kind.
     */
    private fun kind(isDir: Boolean) = if (isDir) "dir" else "file"

    fun rename(repoId: String, path: String, newName: String, isDir: Boolean) {
        form("/api2/repos/$repoId/${kind(isDir)}/?p=${enc(path)}",
            "operation" to "rename", "newname" to newName)
    }

    fun deleteEntry(repoId: String, path: String, isDir: Boolean) {
        delete("/api2/repos/$repoId/${kind(isDir)}/?p=${enc(path)}")
    }

    /** Перемещение/копирование между репозиториями. */
    fun move(repoId: String, path: String, dstRepo: String, dstDir: String, isDir: Boolean) {
        // The source is named in the query string and the destination in the JSON body; copy
        // differs only in the operation value.
        postJson("/api/v2.1/repos/$repoId/${kind(isDir)}/?p=${enc(path)}",
            JSONObject().put("operation", "move").put("dst_repo", dstRepo).put("dst_dir", dstDir))
    }

    fun copy(repoId: String, path: String, dstRepo: String, dstDir: String, isDir: Boolean) {
        postJson("/api/v2.1/repos/$repoId/${kind(isDir)}/?p=${enc(path)}",
            JSONObject().put("operation", "copy").put("dst_repo", dstRepo).put("dst_dir", dstDir))
    }

    /** Публичная ссылка: сначала ищем существующую среди ссылок репозитория, иначе создаём новую. */
    fun createShareLink(repoId: String, path: String): String {
        // runCatching is inline, so the inner return leaves createShareLink with an existing link.
        // Any failure of the lookup, including network errors, is swallowed and falls through to
        // creating a new link. The path must match exactly and a blank link is ignored.
        runCatching {
            repoShareLinks(repoId).firstOrNull { it.optString("path") == path }
                ?.optString("link")?.takeIf { it.isNotBlank() }?.let { return it }
        }
        // Returns "" if the created object has no link field.
        return JSONObject(postJson("/api/v2.1/share-links/",
            JSONObject().put("repo_id", repoId).put("path", path))).optString("link")
    }

    // --- Избранное ---
    /** Ключи "repo_id path" избранных элементов. */
    fun starredKeys(): Set<String> {
        // A missing starred_item_list gives an empty set.
        val arr = JSONObject(get("/api/v2.1/starred-items/")).optJSONArray("starred_item_list") ?: JSONArray()
        // Each key is the repo id, one space, then the path, as in "r1 /docs/a.txt"; lookups must
        // build the same form.
        return (0 until arr.length()).map { arr.getJSONObject(it) }
            .map { it.optString("repo_id") + " " + it.optString("path") }.toSet()
    }

    fun fileHistory(repoId: String, path: String): List<JSONObject> {
        // Only the first page of at most 25 history records is requested.
        val j = JSONObject(get("/api/v2.1/repos/$repoId/file/history/?path=${enc(path)}&page=1&per_page=25"))
        val a = j.optJSONArray("data") ?: JSONArray()
        return (0 until a.length()).map { a.getJSONObject(it) }
    }

    fun star(repoId: String, path: String) {
        postJson("/api/v2.1/starred-items/", JSONObject().put("repo_id", repoId).put("path", path))
    }

    fun unstar(repoId: String, path: String) {
        // The repo id goes into the query as is, while the path is encoded.
        delete("/api/v2.1/starred-items/?repo_id=$repoId&path=${enc(path)}")
    }

    // --- Метки файлов (тег репо → тег файла) ---
    private fun putForm(path: String, vararg kv: Pair<String, String>): String {
        // Same as form but sent with PUT, which the history-limit and owner endpoints use.
        val fb = FormBody.Builder(); kv.forEach { fb.add(it.first, it.second) }
        return exec(Request.Builder().url(base + path).put(fb.build()))
    }

    fun repoTags(repoId: String): List<JSONObject> {
        val j = JSONObject(get("/api/v2.1/repos/$repoId/repo-tags/"))
        val a = j.optJSONArray("repo_tags") ?: JSONArray()
        return (0 until a.length()).map { a.getJSONObject(it) }
    }

    /** Создаёт тег, возвращает его repo_tag_id (или -1). */
    fun createRepoTag(repoId: String, name: String, color: String): Int {
        val r = JSONObject(postJson("/api/v2.1/repos/$repoId/repo-tags/",
            JSONObject().put("name", name).put("color", color)))
        // Gives -1 when repo_tag is missing; if repo_tag exists without repo_tag_id, optInt yields
        // 0 instead.
        return r.optJSONObject("repo_tag")?.optInt("repo_tag_id") ?: -1
    }

    fun fileTags(repoId: String, path: String): List<JSONObject> {
        val j = JSONObject(get("/api/v2.1/repos/$repoId/file-tags/?file_path=${enc(path)}"))
        val a = j.optJSONArray("file_tags") ?: JSONArray()
        return (0 until a.length()).map { a.getJSONObject(it) }
    }

    fun addFileTag(repoId: String, path: String, repoTagId: Int) {
        // repoTagId is a library tag id, as returned by repoTags or createRepoTag.
        postJson("/api/v2.1/repos/$repoId/file-tags/", JSONObject().put("file_path", path).put("repo_tag_id", repoTagId))
    }

    fun removeFileTag(repoId: String, fileTagId: Int) {
        delete("/api/v2.1/repos/$repoId/file-tags/$fileTagId/")
    }

    // --- Администрирование ---
    /** Все ссылки общего доступа репозитория. */
    fun repoShareLinks(repoId: String): List<JSONObject> {
        // Also serves as the lookup step of createShareLink.
        val arr = JSONArray(get("/api/v2.1/share-links/?repo_id=$repoId"))
        return (0 until arr.length()).map { arr.getJSONObject(it) }
    }

    /**
     * This parameter shadows the class's token: here it is the link's token in the path, while the
     * Authorization header still uses the account token.
     */
    fun deleteShareLink(token: String) {
        delete("/api/v2.1/share-links/$token/")
    }

    /** Срок хранения истории в днях; -1, если сервер его не вернул. */
    fun historyLimit(repoId: String): Int =
        JSONObject(get("/api2/repos/$repoId/history-limit/")).optInt("keep_days", -1)

    fun setHistoryLimit(repoId: String, days: Int) {
        // days is sent as its decimal string.
        putForm("/api2/repos/$repoId/history-limit/", "keep_days" to days.toString())
    }

    /** Передать библиотеку другому пользователю. */
    fun transferRepo(repoId: String, email: String) {
        putForm("/api2/repos/$repoId/owner/", "owner" to email)
    }

    // --- Скачивание и открытие офис-файлов ---
    /** Временный токен авторизации для веб-редактора. */
    fun clientLoginToken(): String =
        JSONObject(postJson("/api2/client-login/", JSONObject())).optString("token")

    /** Ссылка на Seafile-редактор офис-файла через client-login. */
    fun officeEditorUrl(clientToken: String, repoId: String, path: String): String =
        "$base/client-login/?token=$clientToken&next=${enc("/lib/$repoId/file$path")}"

    /** Прямая ссылка на скачивание файла. */
    fun fileDownloadUrl(repoId: String, path: String): String =
        get("/api2/repos/$repoId/file/?p=${enc(path)}").trim()

    /** Стримит содержимое по [url] прямо на диск — без буферизации в памяти. */
    fun fetchToFile(url: String, dest: File) {
        // Sends no Authorization header, so the url itself must allow the download, as with the
        // link returned by fileDownloadUrl. A failed status throws before the file is opened; a
        // null body leaves an empty file.
        superClient.newCall(Request.Builder().url(url).build()).execute().use { resp ->
            if (!resp.isSuccessful) throw RuntimeException("HTTP ${resp.code}")
            FileOutputStream(dest).use { out -> resp.body?.byteStream()?.copyTo(out) }
        }
    }

    /** Загрузка одним multipart-запросом; прогресс передаётся через [ProgressBody]. */
    fun upload(repoId: String, parentDir: String, file: File, onProgress: (Float) -> Unit = {}) {
        // The link endpoint answers with the upload URL as text, trimmed here; the post then goes
        // through exec, so it carries the token and gets the same error handling.
        val url = get("/api2/repos/$repoId/upload-link/?p=${enc(parentDir)}").trim()
        // parent_dir is sent both in the link query and as a form field; the file part is sent
        // under its own name.
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("parent_dir", parentDir)
            .addFormDataPart("file", file.name,
                ProgressBody(file,
                    "application/octet-stream".toMediaType(), onProgress))
            .build()
        exec(Request.Builder().url(url).post(body))
    }

    companion object {
        /** Логин + пароль → токен. */
        fun login(username: String, password: String): String {
            // Built by hand instead of through form, because no token exists yet. A failed status
            // gives only the code, an IOException is not wrapped, and getString throws if the
            // reply lacks token.
            val body = "username=${URLEncoder.encode(username, "UTF-8")}&password=${URLEncoder.encode(password, "UTF-8")}"
                .toRequestBody("application/x-www-form-urlencoded".toMediaType())
            superClient.newCall(
                Request.Builder().url(Config.FILES_BASE + "/api2/auth-token/").post(body).build()
            ).execute().use { r ->
                val s = r.body?.string().orEmpty()
                if (!r.isSuccessful) throw RuntimeException("Вход не удался (${r.code})")
                return JSONObject(s).getString("token")
            }
        }
    }

    /** Тело запроса, сообщающее прогресс по мере записи файла в sink. */
    private class ProgressBody(
        private val file: File,
        private val type: MediaType,
        private val onProgress: (Float) -> Unit,
    ) : RequestBody() {
        override fun contentType() = type
        /**
         * Declares the file's length up front, so the file must not change while writeTo streams
         * it.
         */
        override fun contentLength() = file.length()
        override fun writeTo(sink: BufferedSink) {
            // coerceAtLeast avoids dividing by zero; an empty file reads -1 at once, so no
            // progress is ever reported for it.
            val total = file.length().coerceAtLeast(1L)
            var written = 0L
            file.inputStream().use { input ->
                val buf = ByteArray(64 * 1024)
                while (true) {
                    val n = input.read(buf); if (n == -1) break
                    sink.write(buf, 0, n)
                    written += n
                    // Called after each chunk of up to 64 KiB: a 200 KiB file reports 0.32, 0.64,
                    // 0.96, then 1.0, on the thread that writes the request.
                    onProgress((written.toFloat() / total).coerceIn(0f, 1f))
                }
            }
        }
    }
}
