/*
 * Posts two kinds of mail notifications on one high-importance channel: new incoming mail and a
 * failed send. Each public method first makes sure the channel exists, builds its text from the
 * arguments, and posts under a fixed id. So a new incoming notice replaces the previous one, and a
 * new send error replaces the last error. Tapping either notification opens MainActivity with the
 * extra open_app set to mail.
 */
package dev.fenlevio.app.notify

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import dev.fenlevio.app.MainActivity
import dev.fenlevio.app.R

/** Уведомления почты: новое письмо и ошибка отправки.
 * Тап по уведомлению открывает приложение на Почте. */
object MailNotifications {
    private const val CH_MAIL = "fenlevio_mail"
    private const val ID_INCOMING = 1296124236
    private const val ID_SEND_ERR = 1296123218

    private fun ensureChannel(ctx: Context) {
        val mgr = ctx.getSystemService(NotificationManager::class.java)
        // Returns early once the channel exists, so the settings below take effect only when the
        // channel is first created.
        if (mgr.getNotificationChannel(CH_MAIL) != null) return
        mgr.createNotificationChannel(NotificationChannel(CH_MAIL, "Почта", NotificationManager.IMPORTANCE_HIGH).apply {
            description = "Новые письма и ошибки отправки"; enableVibration(true)
            lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        })
    }

    private fun openMailPi(ctx: Context, code: Int): PendingIntent {
        val open = Intent(ctx, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtra("open_app", "mail")
        // The request code is the notification id, so the incoming and error notifications get
        // separate PendingIntents. FLAG_UPDATE_CURRENT refreshes the extras of an existing one.
        return PendingIntent.getActivity(ctx, code, open, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    private fun base(ctx: Context) = NotificationCompat.Builder(ctx, CH_MAIL)
        .setSmallIcon(R.drawable.ic_fenlevio_notif).setPriority(NotificationCompat.PRIORITY_HIGH).setAutoCancel(true)

    /** Нотификация о новом письме(ах) во входящих. newCount — сколько прибыло сейчас. */
    fun showIncoming(ctx: Context, newCount: Int, from: String, subject: String) {
        ensureChannel(ctx)
        val name = from.substringBefore('<').trim().trim('"', ' ')
        // If from starts with '<', name is empty and the full address is used. A blank from falls
        // back to "Почта".
        val sender = name.ifBlank { from }.ifBlank { "Почта" }
        // With newCount 3, the title is "3 новых письма" and the text names only this sender. A
        // count of 1 or less shows the sender as the title and the subject as the text.
        val title = if (newCount > 1) "$newCount новых письма" else sender
        val text = if (newCount > 1) "От $sender и других" else subject.ifBlank { "Новое письмо" }
        val notif = base(ctx).setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setCategory(NotificationCompat.CATEGORY_EMAIL)
            .setContentIntent(openMailPi(ctx, ID_INCOMING)).build()
        NotificationManagerCompat.from(ctx).notify(ID_INCOMING, notif)
    }

    /** Нотификация о неотправленном письме. */
    fun showSendError(ctx: Context, to: String, subject: String) {
        ensureChannel(ctx)
        val subj = subject.ifBlank { "(без темы)" }
        // Only the first address of a comma-separated list is shown: "a@x, b@y" gives a@x.
        val text = "«$subj» для ${to.substringBefore(',').trim()} не отправлено. Нажмите, чтобы повторить."
        val notif = base(ctx).setContentTitle("Письмо не отправлено")
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setCategory(NotificationCompat.CATEGORY_ERROR)
            .setContentIntent(openMailPi(ctx, ID_SEND_ERR)).build()
        NotificationManagerCompat.from(ctx).notify(ID_SEND_ERR, notif)
    }
}
