package dev.fenlevio.app.call

import dev.fenlevio.app.FenlevioApp
import org.json.JSONObject

/** Выдача доступа к медиа-комнате звонка через чат-API (Bearer текущей сессии). */
class CallApi {
    /** Адрес LiveKit-сервера и токен участника [identity] для комнаты [roomId]. */
    suspend fun liveKitToken(roomId: String, identity: String): Pair<String, String> {
        val body = JSONObject().put("room", roomId).put("identity", identity)
        val r = JSONObject(FenlevioApp.state().api.post("/calls/token", body))
        return r.getString("url") to r.getString("token")
    }
}
