/*
 * Uploads one picked file and sends it to the chat as an attachment while a pending bubble shows
 * progress. upload() rejects oversize files with a toast, then adds a PendingMsg, copies the
 * content to a temp file, uploads it through app.uploads and sends an Attachment built from the
 * server's JSON reply, wrapped by withReplyQuote. Either way the pending entry ends with uploading
 * cleared, and on failure it is also marked failed.
 */
package dev.fenlevio.app.ui

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import dev.fenlevio.app.AppState
import dev.fenlevio.app.data.Attachment
import dev.fenlevio.app.data.ChatSummary
import dev.fenlevio.app.data.Member
import dev.fenlevio.app.data.Message
import kotlinx.coroutines.CoroutineScope

/**
 * Загружает выбранный файл и отправляет его вложением в чат.
 */
internal class AttachUploadJob(
    private val context: Context,
    private val uri: Uri,
    private val pending: SnapshotStateList<PendingMsg>,
    private val app: AppState,
    private val scope: CoroutineScope,
    private val messages: SnapshotStateList<Message>,
    private val listState: LazyListState,
    private val myId: String,
    private val members: Map<String, Member>,
    private val chat: ChatSummary,
    private val replyTo: MutableState<Message?>,
) {
    suspend fun upload() {
        val (name, mime) = queryFile(context, uri)
        // The limit is 5 × 1024 × 1024 = 5,242,880 bytes; an oversize file returns before any
        // pending entry exists, so nothing needs undoing.
        if (fileSize(context, uri) > 5 * 1024 * 1024) {
            Toast.makeText(
                context,
                "Файл больше 5 МБ — не отправлен",
                Toast.LENGTH_LONG
            ).show()
            return
        }
        val kind = kindForFile(name, mime)
        val p = PendingMsg(attachKind = kind, fileName = name, uploading = true)
        pending.add(p)
        scrollToEnd(scope, messages, pending, listState)
        // Kept out here so that a failed attempt can delete its copy too.
        var srcFile: java.io.File? = null
        try {
            srcFile = copyToTemp(context, uri, name)
            val json = app.uploads.upload(srcFile, mime)
            val attName = json.optString("name", name)
            val attUrl = json.optString("url")
            val att =
                Attachment.build(kind, attName, attUrl)
            val extra = withReplyQuote(myId, members, chat, replyTo, att)
            sendRaw(chat, app, extra)
            replyTo.value = null
            srcFile.delete()
            // The entry is found again by tempId rather than by position, since the list may have
            // changed during the upload; if it is gone, nothing is updated.
            val i = pending.indexOfFirst { it.tempId == p.tempId }
            if (i >= 0) pending[i] = pending[i].copy(uploading = false)
        } catch (e: Exception) {
            val i = pending.indexOfFirst { it.tempId == p.tempId }
            if (i >= 0) pending[i] = pending[i].copy(uploading = false, failed = true)
            srcFile?.delete()
        }
    }
}
