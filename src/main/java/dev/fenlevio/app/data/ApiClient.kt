/*
 * Sends JSON requests to the API over one shared OkHttp client and adds the stored access token as
 * a bearer header. Each public verb goes through request, which runs the blocking call on the IO
 * dispatcher and reads and closes the response. A 401 triggers a token refresh and one retry, and
 * a 405 triggers one retry with a trailing slash. Any other non-2xx code becomes an ApiException.
 * The refresh step writes new tokens back into SessionStore under a lock.
 */
package dev.fenlevio.app.data

import java.io.IOException
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/**
 * REST-клиент над API. Держит текущую сессию (access/refresh),
 * при 401 обновляет токены и повторяет запрос.
 */
class ApiClient(private val session: SessionStore) {

    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .build()

    private val jsonType = "application/json".toMediaType()
    /**
     * Serializes refresh, so several requests failing with 401 at once do not each call the
     * refresh endpoint.
     */
    private val refreshLock = Any()

    /**
     * Epoch milliseconds of the last successful refresh. While it is zero the ten-second shortcut
     * in refresh cannot match.
     */
    @Volatile private var lastRefreshAt = 0L

    suspend fun get(path: String): String = request("GET", path, null)

    suspend fun post(path: String, body: JSONObject? = null): String =
        request("POST", path, body ?: JSONObject())

    suspend fun patch(path: String, body: JSONObject? = null): String =
        request("PATCH", path, body ?: JSONObject())

    suspend fun delete(path: String): String = request("DELETE", path, null)

    /** Принудительно обновить токены. */
    fun refreshTokens(): Boolean = refresh()

    private suspend fun request(
        method: String,
        path: String,
        body: JSONObject?,
        retry: Boolean = true,
    ): String = withContext(Dispatchers.IO) {
        // GET and DELETE send no body. Other methods send the given JSON, or an empty object if
        // none is given.
        val reqBody = if (method == "GET" || method == "DELETE") null
        else (body ?: JSONObject()).toString().toRequestBody(jsonType)

        val req = Request.Builder()
            .url(Config.API_BASE + path)
            .method(method, reqBody)
            .header("Content-Type", "application/json")
            .apply { session.accessToken.takeIf { it.isNotBlank() }?.let { header("Authorization", "Bearer $it") } }
            .build()

        val resp = try {
            client.newCall(req).execute()
        } catch (e: IOException) {
            throw ApiException("Нет соединения. Проверьте интернет.", 0)
        }
        val code = resp.code
        // The body must be read before close. A missing body yields an empty string, which
        // extractDetail turns into generic text.
        val text = resp.body?.string().orEmpty()
        resp.close()
        when {
            // The recursive call passes retry=false, so there is at most one extra attempt. A
            // second 401, or a failed refresh, falls through to the ApiException branch.
            code == 401 && retry && refresh() -> request(method, path, body, retry = false)
            // При 405 повторить запрос на путь со слэшем в конце.
            code == 405 && retry && !path.endsWith("/") ->
                request(method, "$path/", body, retry = false)
            code !in 200..299 -> throw ApiException(extractDetail(text, code), code)
            else -> text
        }
    }

    private fun refresh(): Boolean {
        synchronized(refreshLock) {
            // Example: a refresh 4 s ago with a non-blank token returns true without a network
            // call, and the caller retries with the token already stored.
            if (System.currentTimeMillis() - lastRefreshAt < 10_000 && session.accessToken.isNotBlank())
                return true
            val refresh = session.refreshToken
            if (refresh.isBlank()) return false
            return try {
                val body = JSONObject().put("refresh_token", refresh).toString()
                    .toRequestBody(jsonType)
                val req = Request.Builder()
                    .url(Config.API_BASE + "/auth/refresh")
                    .post(body).build()
                client.newCall(req).execute().use { r ->
                    if (!r.isSuccessful) return false
                    val obj = JSONObject(r.body?.string().orEmpty())
                    val access = obj.optString("access_token")
                    val newRefresh = obj.optString("refresh_token")
                    if (access.isBlank()) return false
                    // If the response has no new refresh token, the old one is kept.
                    session.setTokens(access, newRefresh.ifBlank { refresh })
                    lastRefreshAt = System.currentTimeMillis()
                    true
                }
            } catch (_: Exception) { false }
        }
    }

    /**
     * Example: {"detail":"Not found"} with 404 gives "Not found · код 404". If neither detail nor
     * error is set, "Ошибка" is used, and a body that is not JSON gives "Ошибка сервера".
     */
    private fun extractDetail(raw: String, code: Int): String = try {
        val j = JSONObject(raw)
        j.optString("detail").ifBlank { j.optString("error").ifBlank { "Ошибка" } }
    } catch (_: Exception) { "Ошибка сервера" } + " · код $code"
}
