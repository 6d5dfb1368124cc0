/*
 * Tests ApiClient's retry rules against a MockWebServer, using a real SessionStore that holds the
 * tokens. Each test queues answers in the order the client will use them. takeRequest then returns
 * the requests in the order they were sent, and requestCount checks that no extra request was
 * made. fenlevio.server points at the mock before each test and is restored after it.
 */
package dev.fenlevio.app.data

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** ApiClient's retries: one refresh-and-retry on 401, one trailing-slash retry on 405, never more. */
@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    private val server = MockWebServer()
    private val session = SessionStore(ApplicationProvider.getApplicationContext())
    private val api = ApiClient(session)
    private var origin: String? = null

    @Before fun pointAtServer() {
        server.start()
        origin = System.getProperty("fenlevio.server")
        System.setProperty("fenlevio.server", server.url("/").toString())
    }

    @After fun restore() {
        server.shutdown()
        // With no earlier value the property is cleared, not set to null, which System.setProperty
        // would refuse.
        origin?.let { System.setProperty("fenlevio.server", it) } ?: System.clearProperty("fenlevio.server")
    }

    private fun reply(code: Int, body: String = "{}") = server.enqueue(MockResponse().setResponseCode(code).setBody(body))

    /**
     * Trace: GET /auth/me with "old" gets 401; a refresh sends r1 and receives new and r2; the
     * retry with "Bearer new" gets 200. That makes three requests, and the stored refresh token
     * becomes r2.
     */
    @Test fun on401RefreshesOnceThenRetriesWithTheNewToken() = runBlocking {
        session.setTokens("old", "r1")
        reply(401)
        reply(200, """{"access_token":"new","refresh_token":"r2"}""")
        reply(200, """{"id":"u1"}""")
        assertEquals("""{"id":"u1"}""", api.get("/auth/me"))
        assertEquals("Bearer old", server.takeRequest().getHeader("Authorization"))
        val refresh = server.takeRequest()
        assertEquals("/api/v2/auth/refresh", refresh.path)
        assertEquals("r1", org.json.JSONObject(refresh.body.readUtf8()).getString("refresh_token"))
        assertEquals("Bearer new", server.takeRequest().getHeader("Authorization"))
        assertEquals("r2", session.refreshToken)

        // A 401 on the retry is final: no second retry (the fresh refresh is shared, not repeated).
        reply(401, """{"detail":"Нет доступа"}""")
        // This call gets 401 and then 401 again. A total of five requests means it cost exactly
        // two, adding none to the three above, and then threw.
        reply(401, """{"detail":"Нет доступа"}""")
        val e = assertThrows(ApiException::class.java) { runBlocking { api.get("/chats") } }
        assertEquals(401, e.status)
        // The message is the server's detail followed by " · код" and the status.
        assertEquals("Нет доступа · код 401", e.message)
        assertEquals(5, server.requestCount)
    }

    /**
     * A 405 on /chats is retried once as /chats/, and that retry succeeds. In the second part both
     * attempts get 405, and a total of four requests shows there is no third attempt.
     */
    @Test fun on405RetriesOnceWithATrailingSlash() = runBlocking {
        reply(405)
        reply(200, "[]")
        assertEquals("[]", api.get("/chats"))
        assertEquals("/api/v2/chats", server.takeRequest().path)
        assertEquals("/api/v2/chats/", server.takeRequest().path)

        reply(405)
        reply(405)
        val e = assertThrows(ApiException::class.java) { runBlocking { api.post("/chats") } }
        assertEquals(405, e.status)
        assertEquals(4, server.requestCount)
    }
}
