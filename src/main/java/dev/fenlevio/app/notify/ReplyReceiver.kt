package dev.fenlevio.app.notify

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.RemoteInput
import dev.fenlevio.app.FenlevioApp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Пользователь отправил ответ прямо из шторки уведомления. */
class ReplyReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != MessageNotifications.ACTION_REPLY) return

        val chatId = intent.getStringExtra(MessageNotifications.EXTRA_CHAT) ?: return
        val text = RemoteInput.getResultsFromIntent(intent)
            ?.getCharSequence(MessageNotifications.KEY_REPLY)
            ?.toString()
            ?.trim()
            .orEmpty()
        // Blank chat id or trimmed reply is dropped, and the notification stays.
        if (chatId.isBlank() || text.isBlank()) return

        // goAsync keeps the broadcast alive after onReceive returns; the finally below guarantees
        // finish runs once.
        val result = goAsync()
        val state = FenlevioApp.state()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                state.chats.sendMessage(chatId, text)
                // Cancelled only once the reply is sent; after a failure the notification stays, so
                // the reply can be sent again from it.
                MessageNotifications.cancel(context, chatId)
            } catch (e: Exception) {
                // ошибка отправки: уведомление остаётся
            } finally {
                result.finish()
            }
        }
    }
}
