/*
 * Applies a stream of JSON events to the state of one open chat screen. Update, delete and edit
 * events replace the matching message through replaceMsg, and read events raise peerReadSeq. A new
 * message is added once, marked read through app.chats, and, when it is my own, clears the first
 * pending placeholder that matches it.
 */
package dev.fenlevio.app.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.snapshots.SnapshotStateList
import dev.fenlevio.app.AppState
import dev.fenlevio.app.data.Attachment
import dev.fenlevio.app.data.ChatSummary
import dev.fenlevio.app.data.Message
import kotlin.math.max
import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONObject

internal class ChatScreenCollector(
    private val chat: ChatSummary,
    private val messages: SnapshotStateList<Message>,
    private val app: AppState,
    private val myId: String,
    private val pending: SnapshotStateList<PendingMsg>,
    private val peerReadSeq: MutableIntState,
) : FlowCollector<JSONObject> {

    override suspend fun emit(ev: JSONObject) {
        // org.json's optString gives an empty string for a missing key, so an event without a type
        // matches no branch and is ignored.
        when (ev.optString("type") ?: return) {
            "message_updated", "message_deleted", "message_edited" -> {
                val updated = ev.optJSONObject("message")?.let { Message.from(it) } ?: return
                // Messages from other chats are dropped, so this screen's list only ever takes its
                // own chat's updates.
                if (updated.chatId == chat.id) replaceMsg(messages, updated)
            }
            "read" -> {
                // Only the peer's read position for this chat moves the marker forward.
                if (ev.optString("chat_id") != chat.id || ev.optString("user_id") == myId) return
                // max stops the marker from moving back: a stored 12 and an event sequence of 9
                // leave 12, and a missing sequence reads as 0 and changes nothing.
                peerReadSeq.intValue = max(peerReadSeq.intValue, ev.optInt("sequence", 0))
            }
            "new_message" -> {
                val msg = ev.optJSONObject("message")?.let { Message.from(it) } ?: return
                if (msg.chatId != chat.id) return
                // If the id is already in the list, the whole event is skipped, including markRead
                // and the pending cleanup.
                if (messages.none { m -> m.id == msg.id }) {
                    messages += msg
                    app.chats.markRead(chat.id, msg.sequence)
                    // Drop the pending placeholder of my own message: plain text
                    // matches by content, an attachment by kind once it is no
                    // longer uploading.
                    if (msg.senderId == myId) {
                        // kind is null when the body does not parse as an attachment, so text
                        // never matches an attachment placeholder.
                        val kind = Attachment.parse(parseDecorated(msg.content).body)?.kind
                        val i = pending.indexOfFirst { p ->
                            when {
                                p.matchContent != null -> p.matchContent == msg.content
                                p.attachKind != null -> !p.uploading && p.attachKind == kind
                                else -> false
                            }
                        }
                        // Only the first match is removed, so two identical pending texts are
                        // cleared one per arriving message.
                        if (i >= 0) pending.removeAt(i)
                    }
                }
            }
        }
    }
}
