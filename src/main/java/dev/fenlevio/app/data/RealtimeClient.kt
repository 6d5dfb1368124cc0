package dev.fenlevio.app.data

import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import java.util.concurrent.TimeUnit
import kotlin.math.min
import kotlin.math.pow
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * Realtime WebSocket client for the superapp.
 *
 * The access token is passed as the `token` query parameter. Incoming text
 * frames are parsed as JSON and handed to [onEvent]; connection state changes
 * are reported to [onStatus] as "connecting", "online" or "offline".
 *
 * On 401 / 403 during upgrade we force a token refresh before reconnecting —
 * the WebSocket upgrade returns the HTTP status, so we can detect it via the
 * client's failure callback.
 */
class RealtimeClient(
    private val session: SessionStore,
    private val refresh: () -> Boolean,
    private val onStatus: (String) -> Unit,
    private val onEvent: (JSONObject) -> Unit,
) {
    /**
     * Log tag only. The URL carries the token, so the connect log below prints the address without
     * its query.
     */
    private val TAG = "fenlevio.ws"
    private val client = OkHttpClient.Builder()
        .pingInterval(20, TimeUnit.SECONDS)
        .build()
    private val main = Handler(Looper.getMainLooper())
    private var socket: WebSocket? = null
    private var reconnectAttempt = 0
    @Volatile private var manualClose = false
    @Volatile private var forceRefresh = false
    /** Bumped by each connect() and close(); a worker, socket or retry of an earlier one sees it and stands down. */
    @Volatile private var generation = 0

    /**
     * The status goes to "connecting" at once, before the worker thread checks for a token.
     */
    fun connect() {
        manualClose = false
        val gen = ++generation
        onStatus("connecting")
        Thread {
            // With no token at all, nothing is scheduled, so no reconnect loop starts.
            if (session.accessToken.isBlank()) return@Thread
            // Refresh the access token first if it is expiring soon
            // or was just rejected by the previous upgrade attempt.
            if (forceRefresh || isExpiredSoon(session.accessToken)) {
                val ok = runCatching { refresh() }.getOrDefault(false)
                forceRefresh = false
                Log.d(TAG, "WS token refresh before connect: $ok")
            }
            val tok = session.accessToken
            // A refresh can leave the token blank. Back off and retry instead of connecting with
            // an empty token.
            if (tok.isBlank()) {
                if (!manualClose) scheduleReconnect(gen)
                return@Thread
            }
            // close() or a newer connect() came while the token was checked: no socket is opened.
            if (gen != generation) return@Thread
            val url = "${Config.WS_URL}?token=$tok"
            // The query is left out so the access token never reaches logcat.
            Log.d(TAG, "WS connect → ${Config.WS_URL}")
            socket = client.newWebSocket(
                Request.Builder().url(url).build(),
                object : WebSocketListener() {
                    override fun onOpen(webSocket: WebSocket, response: Response) {
                        // A socket that opens after close() or a newer connect() is closed at once.
                        if (gen != generation) { webSocket.close(1000, null); return }
                        Log.d(TAG, "WS open")
                        // After a successful open, the next backoff starts again at the shortest
                        // delay.
                        reconnectAttempt = 0
                        onStatus("online")
                        // Send an initial ping once the connection is open.
                        send(JSONObject().put("type", "ping"))
                    }

                    override fun onMessage(webSocket: WebSocket, text: String) {
                        Log.d(TAG, "WS recv: ${text.take(200)}")
                        // Frames that are not a JSON object are dropped without notice.
                        runCatching { JSONObject(text) }.getOrNull()?.let(onEvent)
                    }

                    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                        if (gen != generation) return
                        Log.w(TAG, "WS closed code=$code reason=$reason manual=$manualClose")
                        onStatus("offline")
                        // A close after close() is not retried, because manualClose is already
                        // set.
                        if (!manualClose) scheduleReconnect(gen)
                    }

                    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                        if (gen != generation) return
                        Log.w(TAG, "WS failure: ${t.message} resp=${response?.code}")
                        // 401/403 on upgrade → access token rejected. Force refresh
                        // before next reconnect attempt so we don't loop on a bad token.
                        if (response?.code == 401 || response?.code == 403) forceRefresh = true
                        onStatus("offline")
                        if (!manualClose) scheduleReconnect(gen)
                    }
                },
            )
        }.start()
    }

    /**
     * The payload is the second dot-separated JWT segment, in URL-safe base64 without padding. A
     * missing exp or any parse error counts as expiring, so a refresh is forced. Example: exp=1000
     * and now=975 leaves 25 s, which is under 30, so this returns true.
     */
    private fun isExpiredSoon(jwt: String): Boolean = runCatching {
        val payload = jwt.split(".")[1]
        val json = String(Base64.decode(payload, Base64.URL_SAFE or Base64.NO_PADDING))
        val exp = JSONObject(json).optLong("exp", 0L)
        exp == 0L || exp - System.currentTimeMillis() / 1000 < 30
    }.getOrDefault(true)

    private fun scheduleReconnect(gen: Int) {
        reconnectAttempt += 1
        // Attempt 1 waits 2000 ms, attempt 2 waits 4000 ms, and attempt 3 and later are capped at
        // 8000 ms.
        val delay = (min(1000.0 * 2.0.pow(reconnectAttempt.toDouble()), 8000.0)).toLong()
        Log.d(TAG, "WS reconnect in ${delay}ms (attempt $reconnectAttempt)")
        // Listener callbacks arrive on OkHttp threads, so the retry is posted to the main looper.
        // manualClose and the generation are checked again when the timer fires, so close() or a
        // newer connect() during the wait cancels it.
        main.postDelayed({ if (!manualClose && gen == generation) connect() }, delay)
    }

    /**
     * Returns false when there is no socket or OkHttp refuses the frame.
     */
    fun send(payload: JSONObject): Boolean = socket?.send(payload.toString()) ?: false

    fun close() {
        manualClose = true
        generation++
        // 1000 is a normal closure. The socket is dropped so send() fails from here on. Its own
        // callbacks no longer report, so the status goes offline here.
        socket?.close(1000, null)
        socket = null
        onStatus("offline")
    }
}
