/*
 * Holds one chat list entry, built from a server JSON object by the companion's from function.
 * Each field is read with a default, so a missing key gives an empty string, zero or an empty list
 * instead of an exception. Nested member objects become Member values, while member_ids is turned
 * into a list by toStringList.
 */
package dev.fenlevio.app.data

import org.json.JSONObject

data class ChatSummary(
    val id: String,
    val type: String,
    val displayTitle: String,
    val displaySubtitle: String,
    val lastMessagePreview: String,
    val lastMessageAt: String,
    val avatarUrl: String,
    val unreadCount: Int,
    val lastSequence: Int,
    val memberIds: List<String>,
    val members: List<Member> = emptyList(),
    val disappearTtl: Long = 0L,
) {
    companion object {
        /**
         * The title falls back to "title" when display_title is blank. The nullable string fields
         * check isNull first because org.json's optString turns a JSON null into the text "null",
         * and this keeps them empty instead.
         */
        fun from(o: JSONObject): ChatSummary = ChatSummary(
            id = o.optString("id"),
            type = o.optString("type"),
            displayTitle = o.optString("display_title").ifBlank { o.optString("title") },
            displaySubtitle = o.optString("display_subtitle"),
            avatarUrl = if (o.isNull("avatar_url")) "" else o.optString("avatar_url"),
            lastMessagePreview = if (o.isNull("last_message_preview")) "" else o.optString("last_message_preview"),
            lastMessageAt = o.optString("last_message_at"),
            unreadCount = o.optInt("unread_count", 0),
            lastSequence = o.optInt("last_sequence", 0),
            disappearTtl = o.optLong("disappear_ttl", 0L),
            memberIds = o.optJSONArray("member_ids").toStringList(),
            members = o.optJSONArray("members")?.let { arr ->
                (0 until arr.length()).map {
                    // getJSONObject throws if any members element is not an object, which makes
                    // the whole from call fail.
                    val m = arr.getJSONObject(it)
                    Member(
                        id = m.optString("id"),
                        login = m.optString("login"),
                        displayName = m.optString("display_name"),
                        avatarUrl = if (m.isNull("avatar_url")) "" else m.optString("avatar_url"),
                        createdAt = if (m.isNull("created_at")) "" else m.optString("created_at"),
                    )
                }
            } ?: emptyList(),
        )
    }
}
