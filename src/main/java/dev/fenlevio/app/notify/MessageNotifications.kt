/*
 * Shows one notification per chat with an inline reply action, and removes it on request. show
 * builds a MessagingStyle, a broadcast to ReplyReceiver carrying chat_id with a RemoteInput under
 * KEY_REPLY, and a content intent that opens MainActivity with open_chat_id. Both show and cancel
 * take the id from notifId(chatId). So a later message for the same chat replaces the earlier
 * notification instead of stacking, and cancel needs the same chatId string.
 */
package dev.fenlevio.app.notify

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import androidx.core.app.RemoteInput
import dev.fenlevio.app.MainActivity
import dev.fenlevio.app.R

/**
 * Нотификации новых сообщений с быстрым ответом прямо из шторки (Direct Reply).
 * На каждый chat_id — свой notification id (replace по чату).
 */
object MessageNotifications {
    private const val CH_MESSAGES = "fenlevio_messages"
    const val ACTION_REPLY = "dev.fenlevio.app.MSG_REPLY"
    const val KEY_REPLY = "fenlevio_reply_text"
    const val EXTRA_CHAT = "chat_id"

    /** Детерминированный id по chat_id: новые сообщения того же чата обновляют одну нотификацию. */
    private fun notifId(chatId: String): Int = ("msg_$chatId").hashCode()

    private fun ensureChannel(ctx: Context) {
        val mgr = ctx.getSystemService(NotificationManager::class.java)
        // Returns early once the channel exists, so these settings apply only when the channel is
        // first created.
        if (mgr.getNotificationChannel(CH_MESSAGES) != null) return
        mgr.createNotificationChannel(
            NotificationChannel(CH_MESSAGES, "Сообщения", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "Новые сообщения fenlevio"
                enableVibration(true)
                lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            },
        )
    }

    /**
     * Показывает нотификацию с MessagingStyle и RemoteInput-действием "Ответить".
     * Ответ уходит в ReplyReceiver.
     */
    fun show(ctx: Context, title: String, body: String, chatId: String) {
        ensureChannel(ctx)
        val me = Person.Builder().setName("Вы").build()
        val other = Person.Builder().setName(title.ifBlank { "fenlevio" }).build()
        // The style holds only this one message. Because the notification is replaced by id, the
        // latest body is the only one shown for the chat.
        val style = NotificationCompat.MessagingStyle(me)
            .addMessage(body, System.currentTimeMillis(), other)

        // Кнопка "Ответить" с RemoteInput, ведущим в ReplyReceiver.
        val replyIntent = Intent(ctx, ReplyReceiver::class.java).setAction(ACTION_REPLY).putExtra(EXTRA_CHAT, chatId)
        // RemoteInput needs a mutable PendingIntent so the system can add the typed text. From
        // Android 12 (S) mutability must be stated explicitly.
        val pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT or
            (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
        // The request code is per chat, so each chat gets its own reply PendingIntent.
        // FLAG_UPDATE_CURRENT keeps its chat_id extra current.
        val replyPending = PendingIntent.getBroadcast(ctx, notifId(chatId), replyIntent, pendingFlags)
        // ReplyReceiver must read the typed text under this same KEY_REPLY key.
        val remoteInput = RemoteInput.Builder(KEY_REPLY).setLabel("Сообщение…").build()
        val replyAction = NotificationCompat.Action.Builder(
            R.drawable.ic_fenlevio_notif, "Ответить", replyPending,
        ).addRemoteInput(remoteInput).setAllowGeneratedReplies(true).build()

        // Тап по телу нотификации — открыть атлкм в этом чате.
        val open = Intent(ctx, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .putExtra("open_chat_id", chatId)
        // The request code here is chatId.hashCode(), not notifId. It is an activity intent,
        // separate from the broadcast reply intent.
        val openPending = PendingIntent.getActivity(
            ctx, chatId.hashCode(), open, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        val notif = NotificationCompat.Builder(ctx, CH_MESSAGES)
            .setSmallIcon(R.drawable.ic_fenlevio_notif)
            .setStyle(style)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(openPending)
            .addAction(replyAction)
            .build()
        NotificationManagerCompat.from(ctx).notify(notifId(chatId), notif)
    }

    fun cancel(ctx: Context, chatId: String) {
        // Uses the same derived id as show. If no notification is showing for this chat, nothing
        // changes.
        NotificationManagerCompat.from(ctx).cancel(notifId(chatId))
    }
}
