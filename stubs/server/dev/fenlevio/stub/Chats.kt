// Stub of the chat server's chats, users and messages (/api/v2/chats…, /api/v2/users), in memory:
// what is posted is stored, read back, and pushed to the members' realtime sockets. A direct chat
// started by one user is a chat request for the other until they accept it (or open the chat
// themselves); a blocked request keeps the chat hidden from them.
package dev.fenlevio.stub

import java.time.Instant
import java.util.UUID
import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.json.JSONObject

internal class ChatStore(private val s: StubServer) {
    /** id → {id, type, title, member_ids, avatar_url, disappear_ttl, created_at}. */
    internal val chats = LinkedHashMap<String, JSONObject>()
    /** chat id → its messages, ascending by sequence. */
    internal val messages = HashMap<String, MutableList<JSONObject>>()
    /** chat id → user id → last read sequence. */
    internal val reads = HashMap<String, HashMap<String, Int>>()
    /** chat id → members who have not accepted the chat request yet. */
    internal val pending = HashMap<String, MutableSet<String>>()
    /** chat id → members who blocked the chat request. */
    internal val blocked = HashMap<String, MutableSet<String>>()

    fun memberIds(chat: JSONObject): List<String> = chat.getJSONArray("member_ids").let { a -> List(a.length()) { a.getString(it) } }

    /** A member sees the chat unless its request is still pending or blocked for them. */
    fun visible(chatId: String, u: String): Boolean = u !in pending[chatId].orEmpty() && u !in blocked[chatId].orEmpty()

    /** Sends [event] to every member of [chatId] who sees the chat. */
    fun pushChat(chatId: String, event: JSONObject) = chats[chatId]?.let { memberIds(it).filter { u -> visible(chatId, u) }.forEach { u -> s.push(u, event) } }

    /** Users who share a chat with [u]: they get [u]'s presence. */
    fun contactsOf(u: String): Set<String> = chats.values.map { memberIds(it) }.filter { u in it }.flatten().toSet() - u

    fun route(c: StubServer.Call): MockResponse? {
        if (!c.path.startsWith("/api/v2/chats") && c.path != "/api/v2/users") return null
        val me = c.userId ?: return s.error(401, "Не авторизован")
        val seg = c.seg.drop(2)   // after api/v2
        val chat = seg.getOrNull(1)?.let { chats[it] }
        return when {
            c.method == "GET" && seg == listOf("users") -> {
                val q = c.query("query").orEmpty().trim().lowercase()
                val hits = if (q.isEmpty()) emptyList() else s.users.values.filter {
                    it.getString("id") != me && (it.getString("login").lowercase().contains(q) || it.optString("display_name").lowercase().contains(q))
                }
                s.json(JSONArray(hits.take(c.query("limit")?.toIntOrNull() ?: 20).map { s.publicUser(it) }))
            }
            c.method == "GET" && seg == listOf("chats") ->
                s.json(JSONArray(chats.values.filter { me in memberIds(it) && visible(it.getString("id"), me) }.map { view(it, me) }))
            c.method == "POST" && seg == listOf("chats") -> create(c.body, me)
            c.method == "GET" && seg == listOf("chats", "requests") ->
                s.json(JSONArray(pending.filterValues { me in it }.keys.mapNotNull { chats[it] }.map { ch ->
                    JSONObject().put("id", ch.getString("id")).put("from_user", s.publicUser(s.users.getValue(memberIds(ch).first { it != me })))
                }))
            c.method == "POST" && seg.size == 4 && seg[1] == "requests" && seg[3] in setOf("accept", "block") && me in pending[seg[2]].orEmpty() -> {
                val id = seg[2]
                pending.getValue(id).remove(me)
                if (seg[3] == "block") blocked.getOrPut(id) { HashSet() }.add(me)
                s.push(me, JSONObject().put("type", "chat_request_resolved").put("chat_id", id))
                s.json(if (seg[3] == "block") JSONObject().put("ok", true) else view(chats.getValue(id), me))
            }
            chat == null || me !in memberIds(chat) -> null
            c.method == "DELETE" && seg.size == 2 -> {
                groupUpdate(seg[1])
                chats.remove(seg[1]); messages.remove(seg[1]); reads.remove(seg[1]); pending.remove(seg[1]); blocked.remove(seg[1])
                s.json(JSONObject().put("ok", true))
            }
            // Chat settings: title, avatar, timer, members; each change pushes group_update to the members.
            c.method == "PATCH" && seg.size == 2 -> {
                for (k in listOf("title", "avatar_url", "disappear_ttl")) if (c.body.has(k)) chat.put(k, c.body.get(k))
                groupUpdate(seg[1]); s.json(view(chat, me))
            }
            c.method == "GET" && seg.size == 3 && seg[2] == "members" ->
                s.json(JSONArray(memberIds(chat).mapNotNull { s.users[it] }.map { s.publicUser(it) }))
            c.method == "POST" && seg.size == 3 && seg[2] == "members" -> {
                val u = c.body.optString("user_id").takeIf { it in s.users } ?: return s.error(404, "Пользователь не найден")
                chat.put("member_ids", JSONArray((memberIds(chat) + u).distinct()))
                groupUpdate(seg[1]); s.json(view(chat, me))
            }
            c.method == "DELETE" && seg.size == 4 && seg[2] == "members" -> {
                groupUpdate(seg[1])   // the removed member is told too
                chat.put("member_ids", JSONArray(memberIds(chat) - seg[3]))
                s.json(view(chat, me))
            }
            c.method == "GET" && seg.size == 3 && seg[2] == "messages" -> {
                val from = c.query("from_sequence")?.toIntOrNull() ?: 0
                val limit = c.query("limit")?.toIntOrNull() ?: 100
                s.json(JSONArray(messagesOf(chat.getString("id")).filter { it.getInt("sequence") > from }.take(limit)))
            }
            c.method == "POST" && seg.size == 3 && seg[2] == "messages" ->
                s.json(post(chat.getString("id"), me, c.body.optString("content"), c.body.optString("type", "text")))
            // правка и удаление: только своё сообщение; участники получают message_edited / message_deleted
            seg.size == 4 && seg[2] == "messages" && c.method in setOf("PATCH", "DELETE") -> {
                val m = messagesOf(seg[1]).firstOrNull { it.getString("id") == seg[3] } ?: return s.error(404, "Нет сообщения")
                if (m.getString("sender_id") != me) return s.error(403, "Чужое сообщение")
                if (c.method == "PATCH") m.put("content", c.body.optString("content")).put("is_edited", true)
                else m.put("content", "").put("is_deleted", true)
                pushChat(seg[1], JSONObject().put("type", if (c.method == "PATCH") "message_edited" else "message_deleted").put("chat_id", seg[1]).put("message", m))
                s.json(m)
            }
            c.method == "POST" && seg.size == 3 && seg[2] == "read" -> {
                val r = reads.getOrPut(seg[1]) { HashMap() }
                r[me] = maxOf(r[me] ?: 0, c.body.optInt("sequence"))
                pushChat(seg[1], JSONObject().put("type", "read").put("chat_id", seg[1]).put("user_id", me).put("sequence", r.getValue(me)))
                s.json(JSONObject().put("ok", true))
            }
            c.method == "GET" && seg.size == 3 && seg[2] == "read-states" ->
                s.json(JSONArray(reads[seg[1]].orEmpty().map { (u, q) -> JSONObject().put("user_id", u).put("sequence", q) }))
            else -> null
        }
    }

    fun groupUpdate(chatId: String) = pushChat(chatId, JSONObject().put("type", "group_update").put("chat_id", chatId))

    fun messagesOf(chatId: String): MutableList<JSONObject> = messages.getOrPut(chatId) { ArrayList() }

    /** Stores a message from [senderId] and pushes `new_message` to the chat's members. */
    fun post(chatId: String, senderId: String, content: String, type: String = "text"): JSONObject {
        val list = messagesOf(chatId)
        val m = JSONObject().put("id", UUID.randomUUID().toString()).put("chat_id", chatId).put("sender_id", senderId)
            .put("content", content).put("type", type).put("sequence", (list.lastOrNull()?.getInt("sequence") ?: 0) + 1)
            .put("created_at", Instant.now().toString()).put("is_edited", false).put("is_deleted", false)
        list.add(m)
        reads.getOrPut(chatId) { HashMap() }[senderId] = m.getInt("sequence")
        pushChat(chatId, JSONObject().put("type", "new_message").put("chat_id", chatId).put("message", m))
        return m
    }

    /** p2p: the existing chat between the two users, else a new one; group: a new chat with the caller in it. */
    private fun create(b: JSONObject, me: String): MockResponse {
        val ids = b.optJSONArray("member_ids")?.let { a -> List(a.length()) { a.getString(it) } }.orEmpty()
        if (ids.any { it !in s.users }) return s.error(404, "Пользователь не найден")
        val type = b.optString("type", "p2p")
        if (type == "p2p") {
            val other = ids.firstOrNull() ?: return s.error(400, "Нужен собеседник")
            // Opening the chat oneself takes back one's own request or block.
            chats.values.firstOrNull { it.getString("type") == "p2p" && memberIds(it).toSet() == setOf(me, other) }
                ?.let { pending[it.getString("id")]?.remove(me); blocked[it.getString("id")]?.remove(me); return s.json(view(it, me)) }
        }
        val chat = JSONObject().put("id", UUID.randomUUID().toString()).put("type", type).put("title", b.optString("title"))
            .put("member_ids", JSONArray((listOf(me) + ids).distinct())).put("avatar_url", b.optString("avatar_url"))
            .put("disappear_ttl", 0).put("created_at", Instant.now().toString())
        chats[chat.getString("id")] = chat
        if (type == "p2p" && ids.first() != me) {
            pending[chat.getString("id")] = hashSetOf(ids.first())
            s.push(ids.first(), JSONObject().put("type", "chat_request").put("chat_id", chat.getString("id")))
        }
        pushChat(chat.getString("id"), JSONObject().put("type", "chat_created").put("chat_id", chat.getString("id")))
        return s.json(view(chat, me))
    }

    /** The chat as [me] sees it: title and avatar of the other member for p2p, last message, unread count. */
    fun view(chat: JSONObject, me: String): JSONObject {
        val id = chat.getString("id")
        val members = memberIds(chat).mapNotNull { s.users[it] }
        val other = members.firstOrNull { it.getString("id") != me }
        val p2p = chat.getString("type") == "p2p"
        val list = messagesOf(id)
        val last = list.lastOrNull { !it.optBoolean("is_deleted") }
        val read = reads[id]?.get(me) ?: 0
        return JSONObject(chat.toString())
            .put("display_title", if (p2p) other?.optString("display_name").orEmpty() else chat.optString("title"))
            .put("display_subtitle", if (p2p) "@" + other?.optString("login").orEmpty() else "${members.size} участника")
            .put("avatar_url", if (p2p) other?.optString("avatar_url").orEmpty() else chat.optString("avatar_url"))
            .put("last_message_preview", last?.getString("content").orEmpty())
            .put("last_message_at", last?.getString("created_at") ?: chat.getString("created_at"))
            .put("last_sequence", list.lastOrNull()?.getInt("sequence") ?: 0)
            .put("unread_count", list.count { it.getInt("sequence") > read && it.getString("sender_id") != me })
            .put("members", JSONArray(members.map { s.publicUser(it).put("created_at", it.optString("created_at")) }))
    }
}
