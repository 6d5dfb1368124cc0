package dev.fenlevio.app

import android.os.Handler
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.platform.AndroidUiDispatcher
import dev.fenlevio.stub.StubServer
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import okhttp3.Credentials
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.runner.Description
import org.junit.runners.model.Statement

/** A seeded user acting on the stub over HTTP: the other side in the tests. */
class StubUser(login: String, password: String = "$login-pass") {
    private val http = OkHttpClient()
    private val origin = StubServer.startOnce()
    val token: String = JSONObject(call("POST", "/api/v2/auth/login", JSONObject().put("login", login).put("password", password), auth = false))
        .getString("access_token")
    val id: String = JSONObject(call("GET", "/api/v2/auth/me")).getString("id")

    /** Opens this user's realtime socket, which puts them online for those who share a chat with them. */
    fun socket(onText: (String) -> Unit = {}): okhttp3.WebSocket =
        http.newWebSocket(Request.Builder().url("$origin/api/v2/realtime/ws?token=$token").build(), object : okhttp3.WebSocketListener() {
            override fun onMessage(webSocket: okhttp3.WebSocket, text: String) = onText(text)
        })

    /** One request with this user's Bearer token; returns the body, throws on a non-2xx answer. */
    fun call(method: String, path: String, body: JSONObject? = null, auth: Boolean = true): String {
        val rb = body?.toString()?.toRequestBody("application/json".toMediaType())
        val req = Request.Builder().url(origin + path).method(method, rb ?: if (method == "POST" || method == "PATCH") "{}".toRequestBody() else null)
            .apply { if (auth) header("Authorization", "Bearer $token") }.build()
        http.newCall(req).execute().use { r ->
            val text = r.body?.string().orEmpty()
            check(r.isSuccessful) { "$method $path → ${r.code}: $text" }
            return text
        }
    }
}

/** A new account, created by the seeded admin, acting on the stub. */
fun newStubUser(login: String, password: String = "$login-pass", displayName: String = login): StubUser {
    StubUser("admin").call("POST", "/api/v2/admin/users", JSONObject().put("login", login).put("password", password).put("display_name", displayName))
    return StubUser(login, password)
}

/** One call to the mail API (/exampleorg/api/…) as the holder of the chat access [token]. */
fun mail(token: String, method: String, path: String, body: JSONObject? = null): JSONObject {
    val req = Request.Builder().url(StubServer.startOnce() + "/exampleorg/api/" + path)
        .method(method, body?.toString()?.toRequestBody("application/json".toMediaType()))
        .header("Authorization", Credentials.basic("exampleorg", token)).build()
    return OkHttpClient().newCall(req).execute().use { JSONObject(it.body!!.string()) }
}

/** FileProvider помнит свои корни на всю JVM, а у каждого теста Robolectric свой каталог данных: забываем их перед запуском. */
fun resetFileProviderRoots() =
    (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()

/**
 * Правило Compose для тестов приложения. Общий главный диспетчер Compose (AndroidUiDispatcher.Main) живёт всю песочницу
 * Robolectric и, взяв работу, ставит свой вызов в главную петлю, а Robolectric между тестами её очищает. Запись состояния
 * после конца теста (корутина экрана, отменённая на запросе, продолжается на потоке запроса) оставляет диспетчер ждать
 * стёртого вызова вечно: рассылка изменений снимка больше не идёт, и Compose всех следующих тестов песочницы не становится
 * idle. Поэтому в начале каждого теста вызов ставится заново.
 */
@OptIn(ExperimentalTestApi::class)
fun appComposeRule(effectContext: CoroutineContext = EmptyCoroutineContext): ComposeTestRule = createEmptyComposeRule(effectContext).let { rule ->
    object : ComposeTestRule by rule {
        override fun apply(base: Statement, description: Description) = object : Statement() {
            override fun evaluate() {
                val main = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
                fun field(name: String) = AndroidUiDispatcher::class.java.getDeclaredField(name).apply { isAccessible = true }.get(main)
                (field("handler") as Handler).post(field("dispatchCallback") as Runnable)
                rule.apply(base, description).evaluate()
            }
        }
    }
}
