/*
 * Sends one file to Config.UPLOAD_URL as a multipart form and returns the server's JSON reply.
 * upload runs the blocking OkHttp call on the IO dispatcher, so it can be called from any
 * coroutine. The session token is read again on every call.
 */
package dev.fenlevio.app.data

import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import org.json.JSONObject

/** Загрузка файлов на сервер (multipart, поле `file`, Bearer). Возвращает JSON-ответ сервера. */
class UploadApi(private val session: SessionStore) {
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()

    /** Загружает [file] с MIME-типом [mime]. Кидает ApiException при не-2xx. */
    suspend fun upload(file: File, mime: String): JSONObject = withContext(Dispatchers.IO) {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", file.name, file.asRequestBody(mime.toMediaType()))
            .build()
        val req = Request.Builder().url(Config.UPLOAD_URL).post(body).apply {
            // The Authorization header is added only when the stored token is non-blank; otherwise
            // the request goes out without it.
            session.accessToken.takeIf { it.isNotBlank() }?.let { header("Authorization", "Bearer $it") }
        }.build()
        client.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            // A non-2xx status throws ApiException with the code. A 2xx body that is not a JSON
            // object makes JSONObject throw JSONException instead.
            if (!resp.isSuccessful) throw ApiException("upload HTTP ${resp.code}", resp.code)
            JSONObject(text)
        }
    }
}
