/*
 * Copies a picked content URI into the app cache and then routes it by size. Files up to 5 MB
 * become an inline attachment. Files up to 40 MB are uploaded, and the attachment holds the
 * returned URL. Larger files need a saved "sf_token"; they are sent to the files service, and a
 * link is appended to the reply text. Files over 300 MB are rejected. Every path that made a copy
 * deletes it, and every failure shows a toast.
 */
package dev.fenlevio.app.ui

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import dev.fenlevio.app.AppState
import dev.fenlevio.app.data.MailAttach
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun attachMailUri(
    context: Context,
    uri: Uri,
    app: AppState,
    attach: MutableState<MailAttach?>,
    reply: MutableState<String>,
) {
    val resolver = context.contentResolver
    val name = mailFileName(resolver, uri)
    // Копируем content-uri во временный файл
    val tmp = withContext(Dispatchers.IO) { copyAttachToCache(context, name, resolver, uri) }
    if (tmp == null) {
        Toast.makeText(context, "Не удалось прочитать файл", Toast.LENGTH_LONG).show(); return
    }
    val sz = tmp.length()
    // The cap is checked against the copied file's length, so an oversized file is fully copied
    // before it is deleted.
    if (sz > 300L * 1024 * 1024) {
        tmp.delete()
        Toast.makeText(context, "Файл больше 300 МБ", Toast.LENGTH_LONG).show(); return
    }
    val type = resolver.getType(uri) ?: "application/octet-stream"
    // Branches are tested in order, so a 12 MB file fails the first test and is uploaded by the
    // second.
    when {
        sz <= 5L * 1024 * 1024 -> {
            val r = runCatching { withContext(Dispatchers.IO) { buildMailAttach(name, type, tmp) } }
            r.onSuccess { attach.value = it; tmp.delete() }
            r.onFailure { tmp.delete(); Toast.makeText(context, it.message ?: "Не удалось прикрепить", Toast.LENGTH_LONG).show() }
        }
        sz <= 40L * 1024 * 1024 -> { // до 40 МБ
            val r = runCatching { withContext(Dispatchers.IO) { uploadMailAttachUrl(app, tmp, type) } }
            r.onSuccess { attach.value = MailAttach(name, type, "", it); tmp.delete() }
            r.onFailure { tmp.delete(); Toast.makeText(context, "Не удалось загрузить: ${it.message ?: "ошибка"}", Toast.LENGTH_LONG).show() }
        }
        // A blank token means the file is dropped rather than uploaded.
        app.chatPrefs.getStr("sf_token").isBlank() -> {
            tmp.delete()
            Toast.makeText(context, "Подключите «Файлы», чтобы прикреплять больше 40 МБ", Toast.LENGTH_LONG).show()
        }
        else -> {
            val r = runCatching { withContext(Dispatchers.IO) { uploadMailAttachment(app, tmp, name) } }
            // Trailing whitespace is trimmed before the link is added, and trimStart drops the
            // leading blank lines when the reply was empty: "" becomes "📎 a.pdf: <link>".
            r.onSuccess { link -> reply.value = (reply.value.trimEnd() + "\n\n📎 $name: $link").trimStart(); tmp.delete() }
            r.onFailure { tmp.delete(); Toast.makeText(context, "Файлы: ${it.message ?: "ошибка"}", Toast.LENGTH_LONG).show() }
        }
    }
}
