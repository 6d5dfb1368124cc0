/*
 * Shows the chats that can receive a shared payload and sends it to the one the user taps. A
 * one-shot effect loads the chat list into remembered state, and the header, the empty-state
 * message and the list all render from that state. Tapping a row calls send, which marks that chat
 * id in sending and posts the image and then the text on the IO dispatcher. It then shows a toast,
 * clears the mark, and calls onDone only on success. The sending value both blocks parallel sends
 * and picks the row that shows a progress marker.
 */
package dev.fenlevio.app.ui

import android.util.Log
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.fenlevio.app.AppState
import dev.fenlevio.app.SharePayload
import dev.fenlevio.app.data.Attachment
import dev.fenlevio.app.data.ChatSummary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Log tag for the share pipeline.
private const val SHARE_TAG = "fenlevio.share"

/**
 * Lets the user pick one chat, sends the shared text and/or image there, and
 * calls [onDone] once the send succeeded.
 */
@Composable
fun ShareTargetScreen(app: AppState, payload: SharePayload, onDone: () -> Unit) {
    // The chat list stays empty until the load succeeds, so the empty-state branch below covers
    // both loading and failure.
    var chats by remember { mutableStateOf<List<ChatSummary>>(emptyList()) }
    var loaded by remember { mutableStateOf(false) }
    var loadError by remember { mutableStateOf("") }
    var sending by remember { mutableStateOf("") } // chat id currently being sent to
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current

    // Keyed on Unit, the load runs once when the screen enters composition and is not retried.
    // Loaded becomes true after either outcome, so the placeholder switches from the loading text
    // to the error or no-chats text.
    LaunchedEffect(Unit) {
        // A load error leaves the list empty and is shown in place of it.
        runCatching { app.chats.getChats() }.onSuccess { chats = it }.onFailure { loadError = it.message ?: "Ошибка загрузки" }
        loaded = true
    }

    fun send(chat: ChatSummary) {
        // A blank id means idle. While one send is in flight, taps on any row, including the same
        // one, are ignored, so the payload cannot be sent twice at once.
        if (sending.isNotBlank()) return
        sending = chat.id
        scope.launch {
            val result = runCatching {
                withContext(Dispatchers.IO) {
                    // The image goes before the text. Any failure stops the rest, so a failed
                    // upload keeps the file and sends no text. The file is deleted only after both
                    // messages are sent, so a retry still has it.
                    payload.imageFile?.let { file ->
                        val mime = "image/" + file.extension.ifBlank { "jpeg" }
                        val uploadResp = app.uploads.upload(file, mime)
                        val url = uploadResp.optString("url")
                        // The image goes as its own message, with an attachment built from the
                        // uploaded URL and the file's original name.
                        app.chats.sendMessage(chat.id, Attachment.build("image", file.name, url))
                    }
                    payload.text?.takeIf { it.isNotBlank() }?.let { app.chats.sendMessage(chat.id, it) }
                    payload.imageFile?.delete()
                    Unit
                }
            }
            if (result.isFailure) {
                val err = result.exceptionOrNull()
                // Only the first six characters of the chat id are written to the log.
                Log.e(SHARE_TAG, "share send failed to ${chat.id.take(6)}", err)
            }
            val ok = result.isSuccess
            Toast.makeText(ctx, if (ok) "Отправлено: ${chat.displayTitle}" else "Не удалось отправить", Toast.LENGTH_SHORT).show()
            // Sending is cleared on both outcomes so the user can pick a chat again after a
            // failure. onDone runs only on success, which keeps the screen open for a retry.
            sending = ""
            if (ok) onDone()
        }
    }

    Column(Modifier.fillMaxSize().background(bg).statusBarsPadding()) {
        Row(Modifier.fillMaxWidth().background(Color(0xFF0E0E10)).padding(horizontal = 12.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically) {
            // The close button calls onDone directly and sends nothing; nothing on this path
            // deletes the shared image file.
            Box(Modifier.size(40.dp).clip(CircleShape).clickable(onClick = onDone), contentAlignment = Alignment.Center) {
                Text("✕", color = Color.White, fontSize = 20.sp)
            }
            Column(Modifier.padding(start = 8.dp)) {
                Text("Отправить в…", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                // An image takes precedence over text in the header preview.
                val preview = payload.imageFile?.let { "Изображение" } ?: payload.text.orEmpty()
                Text(preview, color = Color.White.copy(alpha = 0.6f), fontSize = 12.sp,
                    overflow = TextOverflow.Ellipsis, maxLines = 1)
            }
        }

        if (chats.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                // Before the load finishes this shows the loading text. After a failed load it
                // shows the error message, and after a successful empty load it shows the no-chats
                // text.
                Text(if (!loaded) "Загрузка…" else loadError.ifBlank { "Нет чатов" }, color = muted, fontSize = 15.sp)
            }
        }

        LazyColumn(Modifier.fillMaxSize()) {
            // Keying rows by chat id keeps each row's identity stable when the list changes.
            items(chats, key = { it.id }) { chat ->
                Row(Modifier.fillMaxWidth().clickable { send(chat) }.padding(horizontal = 16.dp, vertical = 11.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(46.dp).clip(CircleShape).background(card), contentAlignment = Alignment.Center) {
                        // For the avatar letter, "anna" gives "A", and an empty or whitespace-only
                        // title gives "?".
                        Text(chat.displayTitle.take(1).uppercase().ifBlank { "?" }, color = ink, fontWeight = FontWeight.SemiBold)
                    }
                    Text(chat.displayTitle.ifBlank { "Диалог" },
                        Modifier.weight(1f).padding(start = 12.dp), color = ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // Only the row whose id equals sending shows the ellipsis while its send runs.
                    if (sending == chat.id) Text("…", color = muted, fontSize = 18.sp)
                }
            }
        }
    }
}
