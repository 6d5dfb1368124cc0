// Stub of the chat server's calls and of the LiveKit media server: POST /api/v2/calls/token {room, identity}
// gives {url, token}; the WebSocket at that url keeps each room's joiners and sends every joiner the list on
// each join and leave, in the form the LiveKit stand-in (stubs/livekit) reads. The realtime socket's call
// signals are relayed here: call_invite → incoming_call to the callee and call_invited to the caller;
// call_accept, call_reject and call_end to the other side; group_call heartbeats to the chat's members.
package dev.fenlevio.stub

import java.util.UUID
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.json.JSONObject

internal class Calls(private val s: StubServer) {
    private class Joiner(val room: String, val identity: String, val name: String)
    /** token → who may join which room with it. */
    private val tokens = HashMap<String, Joiner>()
    /** room → its open media sockets. */
    private val rooms = HashMap<String, LinkedHashMap<WebSocket, Joiner>>()

    fun route(c: StubServer.Call): MockResponse? {
        if (c.path == "/rtc") return join(tokens[c.query("access_token")] ?: return s.error(401, "Нет доступа к комнате"))
        if (c.method != "POST" || c.path != "/api/v2/calls/token") return null
        val me = c.userId ?: return s.error(401, "Не авторизован")
        val room = c.body.optString("room")
        val chat = s.chatStore.chats[room] ?: return s.error(404, "Нет такого чата")
        if (me !in s.chatStore.memberIds(chat)) return s.error(403, "Нет доступа к звонку")
        val token = UUID.randomUUID().toString()
        tokens[token] = Joiner(room, c.body.optString("identity", me), s.users.getValue(me).optString("display_name"))
        val url = c.req.requestUrl!!.let { "ws://${it.host}:${it.port}/rtc" }
        return s.json(JSONObject().put("url", url).put("token", token))
    }

    private fun join(j: Joiner) = MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: okhttp3.Response) = changed(j.room) { it[webSocket] = j }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            changed(j.room) { it.remove(webSocket) }
        }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: okhttp3.Response?) = changed(j.room) { it.remove(webSocket) }
    })

    /** Applies [edit] to [room]'s joiners and sends each of them the list. */
    private fun changed(room: String, edit: (LinkedHashMap<WebSocket, Joiner>) -> Unit): Unit = synchronized(s) {
        val joiners = rooms.getOrPut(room) { LinkedHashMap() }
        edit(joiners)
        val list = JSONArray(joiners.values.map { JSONObject().put("identity", it.identity).put("name", it.name) })
        joiners.forEach { (ws, who) -> ws.send(JSONObject().put("you", JSONObject().put("identity", who.identity).put("name", who.name)).put("participants", list).toString()) }
        if (joiners.isEmpty()) rooms.remove(room)
        Unit
    }

    /** A call signal sent by [me] over the realtime socket. */
    fun signal(me: String, ev: JSONObject): Unit = synchronized(s) {
        when (val type = ev.optString("type")) {
            "call_invite" -> {
                val callee = ev.optString("user_id").takeIf { it in s.users } ?: return@synchronized
                val id = UUID.randomUUID().toString()
                s.push(callee, JSONObject().put("type", "incoming_call").put("call_id", id).put("from", me)
                    .put("from_name", s.users.getValue(me).optString("display_name")).put("chat_id", ev.optString("chat_id")).put("is_group", false))
                s.push(me, JSONObject().put("type", "call_invited").put("call_id", id))
            }
            "call_accept", "call_reject", "call_end" ->
                s.push(ev.optString("target_user_id"), JSONObject().put("type", type).put("call_id", ev.optString("call_id")).put("from", me))
            "group_call" -> {
                val chatId = ev.optString("chat_id")
                val chat = s.chatStore.chats[chatId] ?: return@synchronized
                if (me in s.chatStore.memberIds(chat)) s.chatStore.pushChat(chatId, JSONObject().put("type", "group_call")
                    .put("chat_id", chatId).put("started_at", ev.optLong("started_at")).put("from", me))
            }
            else -> Unit
        }
    }
}
