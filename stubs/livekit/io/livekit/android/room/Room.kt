// Stand-in for the LiveKit Android SDK, whose media needs native WebRTC that the JVM cannot load.
// It holds only the members that call/LiveKitMedia.kt uses and carries no audio or video: a Room
// joins a room list kept by the stub server (stubs/server) over a WebSocket, so the other side of a
// call is a real second joiner.
package io.livekit.android.room

import android.content.Context
import io.livekit.android.events.EventListenable
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.participant.RemoteParticipant
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableSharedFlow
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * The server sends {"you":{identity,name},"participants":[{identity,name}…]} on every join or
 * leave in the room; everyone but "you" is a remote participant.
 */
class Room(context: Context) {
    private val flow = MutableSharedFlow<RoomEvent>(extraBufferCapacity = 64)
    val events = EventListenable<RoomEvent>(flow)
    val localParticipant = LocalParticipant()
    @Volatile var remoteParticipants: Map<Participant.Identity, RemoteParticipant> = emptyMap()
        private set

    private val client = OkHttpClient()
    private var socket: WebSocket? = null
    @Volatile private var leaving = false

    suspend fun connect(url: String, token: String) {
        val joined = CompletableDeferred<Unit>()
        socket = client.newWebSocket(Request.Builder().url("$url?access_token=$token").build(), object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                val msg = JSONObject(text)
                val you = msg.getJSONObject("you")
                localParticipant.identity = Participant.Identity(you.getString("identity"))
                localParticipant.name = you.optString("name")
                val list = msg.getJSONArray("participants")
                val before = remoteParticipants
                val now = LinkedHashMap<Participant.Identity, RemoteParticipant>()
                for (i in 0 until list.length()) {
                    val p = list.getJSONObject(i)
                    val id = Participant.Identity(p.getString("identity"))
                    if (id != localParticipant.identity) now[id] = before[id] ?: RemoteParticipant(id, p.optString("name"))
                }
                remoteParticipants = now
                if (joined.complete(Unit)) flow.tryEmit(RoomEvent.Connected(this@Room))
                (now.keys - before.keys).forEach { flow.tryEmit(RoomEvent.ParticipantConnected(this@Room, now.getValue(it))) }
                (before.keys - now.keys).forEach { flow.tryEmit(RoomEvent.ParticipantDisconnected(this@Room, before.getValue(it))) }
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = dropped(null)

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                if (!joined.completeExceptionally(t)) dropped(t as? Exception)
            }
        })
        joined.await()
    }

    private fun dropped(error: Exception?) {
        remoteParticipants = emptyMap()
        if (!leaving) flow.tryEmit(RoomEvent.Disconnected(this, error))
    }

    fun disconnect() {
        leaving = true
        socket?.close(1000, null)
        socket = null
        remoteParticipants = emptyMap()
    }

    fun release() {
        client.dispatcher.executorService.shutdown()
        client.connectionPool.evictAll()
    }
}
