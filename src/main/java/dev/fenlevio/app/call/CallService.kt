package dev.fenlevio.app.call

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import dev.fenlevio.app.FenlevioApp
import dev.fenlevio.app.MainActivity
import dev.fenlevio.app.R

/**
 * Foreground-сервис идущего звонка: держит процесс и микрофон, пока звонок не завершён.
 * Уведомление показывает собеседника и фазу; тап открывает приложение.
 */
class CallService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        try {
            ensureChannel(this)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(ID, buildNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL)
            } else {
                startForeground(ID, buildNotification())
            }
        } catch (_: Exception) {
            // Без foreground звонок идёт, пока процесс жив.
            stopSelf()
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        stopForeground(STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }

    private fun buildNotification() = FenlevioApp.state().callController.state.value.let { s ->
        val open = PendingIntent.getActivity(
            this, ID, Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        NotificationCompat.Builder(this, CH)
            .setSmallIcon(R.drawable.ic_fenlevio_notif)
            .setContentTitle(s.title.ifBlank { "Звонок" })
            .setContentText(if (s.phase == CallPhase.CONNECTED) "Идёт звонок" else "Соединение…")
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setOngoing(true)
            .setContentIntent(open)
            .build()
    }

    companion object {
        private const val CH = "fenlevio_call"
        private const val ID = 4303

        /** Запустить сервис или обновить его уведомление по текущему состоянию звонка. */
        fun update(ctx: Context) {
            runCatching { ContextCompat.startForegroundService(ctx, Intent(ctx, CallService::class.java)) }
        }

        fun stop(ctx: Context) {
            runCatching { ctx.stopService(Intent(ctx, CallService::class.java)) }
        }

        private fun ensureChannel(ctx: Context) {
            val nm = ctx.getSystemService(NotificationManager::class.java)
            if (nm.getNotificationChannel(CH) != null) return
            nm.createNotificationChannel(NotificationChannel(CH, "Текущий звонок", NotificationManager.IMPORTANCE_LOW))
        }
    }
}
