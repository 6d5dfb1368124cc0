/*
 * Chat message model, built from a JSON object by the companion factory.
 */
package dev.fenlevio.app.data

import org.json.JSONObject

data class Message(
    val id: String, val chatId: String, val senderId: String, val content: String,
    val type: String, val sequence: Int, val createdAt: String,
    val isEdited: Boolean = false, val isDeleted: Boolean = false,
) {
    companion object {
        /**
         * Missing keys fall back: type to "text", sequence to 0, both flags to false, and other
         * strings to empty.
         */
        fun from(o: JSONObject) = Message(
            o.optString("id"), o.optString("chat_id"), o.optString("sender_id"),
            o.optString("content"), o.optString("type", "text"), o.optInt("sequence", 0),
            o.optString("created_at"), o.optBoolean("is_edited", false), o.optBoolean("is_deleted", false),
        )
    }
}
