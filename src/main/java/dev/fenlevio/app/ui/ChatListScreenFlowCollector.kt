/*
 * Consumes JSON events from a flow and keeps the chat list in step with them. A new_message event
 * first updates the shared bumped order and local unread set. Each of the listed event types then
 * triggers a full reloadChatList.
 */
package dev.fenlevio.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import dev.fenlevio.app.AppState
import dev.fenlevio.app.data.ChatRequest
import dev.fenlevio.app.data.ChatSummary
import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONObject

internal class ChatListScreenFlowCollector(
    private val app: AppState,
    private val bumped: MutableState<List<String>>,
    private val localUnread: MutableState<Set<String>>,
    private val chats: MutableState<List<ChatSummary>>,
    private val requests: MutableState<List<ChatRequest>>,
    private val error: MutableState<String?>,
    private val context: Context
) : FlowCollector<JSONObject> {
    override suspend fun emit(value: JSONObject) {
        // An event with no type matches none of the checks below, so it is ignored.
        val t = value.optString("type")
        if (t == "new_message") {
            // A missing message object or chat_id gives an empty id, which the blank check below
            // skips.
            val chatId = value.optJSONObject("message")?.optString("chat_id").orEmpty()
            if (chatId.isNotBlank()) {
                // Move the chat to the front and mark it unread unless it is the open one
                bumped.value = (listOf(chatId) + bumped.value.filter { it != chatId })
                if (chatId != app.openChatId) localUnread.value = localUnread.value + chatId
            }
        }
        // new_message is also in this list, so a new message is bumped locally before the reload
        // suspends, and then it is reloaded as well.
        if (t == "group_update" || t == "chat_created" || t == "chat_request" || t == "new_message" || t == "chat_request_resolved") {
            reloadChatList(app, chats, requests, error, context)
        }
    }
}
