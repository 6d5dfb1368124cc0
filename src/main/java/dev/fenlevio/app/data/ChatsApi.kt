package dev.fenlevio.app.data

import java.net.URLEncoder
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class ChatsApi(private val api: ApiClient) {
    suspend fun getChats(): List<ChatSummary> {
        val array = JSONArray(api.get("/chats"))
        // getJSONObject throws if any element is not an object, and then the whole list fails.
        return List(array.length()) { ChatSummary.from(array.getJSONObject(it)) }
    }

    suspend fun searchUsers(query: String): List<Member> {
        // The query is form-encoded so that characters like & or = stay inside the query value. A
        // space becomes '+'.
        val encoded = URLEncoder.encode(query, "UTF-8")
        val array = JSONArray(api.get("/users?query=$encoded&limit=20"))
        return List(array.length()) { index ->
            val item = array.getJSONObject(index)
            Member(
                id = item.optString("id"),
                login = item.optString("login"),
                displayName = item.optString("display_name"),
                avatarUrl = if (item.isNull("avatar_url")) "" else item.optString("avatar_url"),
                phone = item.optString("phone")
            )
        }
    }

    suspend fun createDirectChat(userId: String): ChatSummary {
        val body = JSONObject()
            .put("type", "p2p")
            .put("member_ids", JSONArray().put(userId))
        return ChatSummary.from(JSONObject(api.post("/chats", body)))
    }

    /**
     * [avatarUrl] — URL изображения группы; пустой не отправляется.
     */
    suspend fun createGroup(
        title: String,
        memberIds: List<String>,
        avatarUrl: String = ""
    ): ChatSummary {
        val body = JSONObject()
            .put("type", "group")
            .put("title", title)
            .put("member_ids", JSONArray().apply { memberIds.forEach(::put) })
        // A blank URL is left out of the body entirely rather than being sent as an empty string.
        if (avatarUrl.isNotBlank()) body.put("avatar_url", avatarUrl)
        return ChatSummary.from(JSONObject(api.post("/chats", body)))
    }

    /** Устанавливает/меняет аватар группы. */
    suspend fun setGroupAvatar(chatId: String, avatarUrl: String) {
        api.patch("/chats/$chatId", JSONObject().put("avatar_url", avatarUrl))
    }

    /** Изменить TTL самоудаления. */
    suspend fun setDisappearTtl(chatId: String, seconds: Long) {
        api.patch("/chats/$chatId", JSONObject().put("disappear_ttl", seconds))
    }

    suspend fun addMember(chatId: String, userId: String) {
        api.post(
            "/chats/$chatId/members",
            JSONObject().put("user_id", userId)
        )
    }

    suspend fun removeMember(chatId: String, userId: String) {
        api.delete("/chats/$chatId/members/$userId")
    }

    /** Переименовать чат. */
    suspend fun setTitle(chatId: String, title: String) {
        api.patch("/chats/$chatId", JSONObject().put("title", title))
    }

    /** Удалить чат. */
    suspend fun deleteChat(chatId: String) {
        api.delete("/chats/$chatId")
    }

    /**
     * Список участников чата. Сервер отдаёт массив объектов `{id, login,
     * display_name}`.
     */
    suspend fun listMembers(chatId: String): List<Member> {
        val array = JSONArray(api.get("/chats/$chatId/members"))
        return List(array.length()) { index ->
            val item = array.getJSONObject(index)
            Member(
                id = item.optString("id"),
                login = item.optString("login"),
                displayName = item.optString("display_name")
            )
        }
    }

    suspend fun getMessages(
        chatId: String,
        fromSequence: Int = 0,
        limit: Int = 100
    ): List<Message> {
        val path = "/chats/$chatId/messages?from_sequence=$fromSequence&limit=$limit"
        val array = JSONArray(api.get(path))
        return List(array.length()) { index ->
            Message.from(array.getJSONObject(index))
        }
    }

    /**
     * "Я прочитал до [sequence]". Best-effort: ошибку молча проглатываем.
     */
    suspend fun markRead(chatId: String, sequence: Int) {
        // Any failure, including a network or parse error, is discarded, so the caller never
        // learns whether the read position reached the server.
        runCatching {
            api.post(
                "/chats/$chatId/read",
                JSONObject().put("sequence", sequence)
            )
        }
    }

    /** Прогресс прочтения участников: user_id → последнее прочитанное sequence. */
    suspend fun getReadStates(chatId: String): Map<String, Int> {
        val array = JSONArray(api.get("/chats/$chatId/read-states"))
        val result = mutableMapOf<String, Int>()
        repeat(array.length()) { index ->
            val item = array.getJSONObject(index)
            // A missing sequence counts as 0, and if a user_id repeats, the later entry overwrites
            // the earlier one.
            result[item.optString("user_id")] = item.optInt("sequence", 0)
        }
        return result
    }

    suspend fun sendMessage(chatId: String, content: String) {
        api.post(
            "/chats/$chatId/messages",
            JSONObject()
                .put("content", content)
                .put("type", "text")
                .put("message_id", UUID.randomUUID().toString())
        )
    }

    /** Редактирование сообщения. */
    suspend fun editMessage(chatId: String, messageId: String, content: String) {
        api.patch(
            "/chats/$chatId/messages/$messageId",
            JSONObject().put("content", content)
        )
    }

    /** Удаление сообщения. */
    suspend fun deleteMessage(chatId: String, messageId: String) {
        api.delete("/chats/$chatId/messages/$messageId")
    }

    /** Входящие запросы на переписку. */
    suspend fun getRequests(): List<ChatRequest> {
        val array = JSONArray(api.get("/chats/requests"))
        return List(array.length()) { index ->
            val item = array.getJSONObject(index)
            // A missing from_user becomes an empty object, so both names come out as empty strings
            // instead of throwing.
            val from = item.optJSONObject("from_user") ?: JSONObject()
            ChatRequest(
                id = item.optString("id"),
                fromName = from.optString("display_name").ifBlank { from.optString("login") },
                fromLogin = from.optString("login")
            )
        }
    }

    /** Принять запрос. Возвращает [ChatSummary] из ответа сервера. */
    suspend fun acceptRequest(requestId: String): ChatSummary {
        val response = api.post("/chats/requests/$requestId/accept", JSONObject())
        return ChatSummary.from(JSONObject(response))
    }

    /** Заблокировать запрос. Best-effort: ошибку молча проглатываем. */
    suspend fun blockRequest(requestId: String) {
        // As in markRead, any failure is silently discarded.
        runCatching {
            api.post("/chats/requests/$requestId/block", JSONObject())
        }
    }
}
