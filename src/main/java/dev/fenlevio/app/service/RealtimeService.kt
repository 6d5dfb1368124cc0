/*
 * Keeps the app's realtime connection alive while the process is in the background by running as a
 * foreground service. start launches it through startForegroundService, and onStartCommand first
 * promotes it to foreground with a minimum-priority notification on its own channel, then asks the
 * app state to start realtime. onDestroy removes that notification. Start, promote and stop
 * failures are all swallowed.
 */
package dev.fenlevio.app.service

import android.app.Notification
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
import dev.fenlevio.app.FenlevioApp
import dev.fenlevio.app.MainActivity
import dev.fenlevio.app.R

/**
 * Поддерживает realtime-связь, когда процесс уходит в фон.
 */
class RealtimeService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, id: Int): Int {
        // Promotion comes first because a service started with startForegroundService must call
        // startForeground soon after, or the system stops the app.
        promoteForeground()
        runCatching { FenlevioApp.state().startRealtime() }
        // START_STICKY lets the system recreate the service after killing it, possibly with a null
        // intent, which the nullable parameter allows.
        return START_STICKY
    }

    override fun onDestroy() {
        dropForeground()
        super.onDestroy()
    }

    private fun promoteForeground() {
        try {
            ensureChannel(this)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The three-argument overload with a service type exists only from API 29, hence
                // the version branch.
                startForeground(ID, buildNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
            } else {
                startForeground(ID, buildNotification())
            }
        } catch (_: Exception) {
            // ошибки запуска foreground игнорируются
        }
    }

    private fun dropForeground() {
        try {
            // STOP_FOREGROUND_REMOVE also takes the ongoing notification away, so it does not
            // outlive the service.
            stopForeground(STOP_FOREGROUND_REMOVE)
        } catch (_: Exception) {
            // ошибки игнорируются
        }
    }

    private fun buildNotification(): Notification {
        // Tapping the notification opens MainActivity; FLAG_IMMUTABLE is required for pending
        // intents on newer Android versions.
        val open = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return NotificationCompat.Builder(this, CH)
            .setSmallIcon(R.drawable.ic_fenlevio_notif)
            .setContentTitle("fenlevio")
            .setContentText("Получение звонков и сообщений")
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setContentIntent(open)
            .build()
    }

    companion object {
        private const val CH = "fenlevio_service"
        private const val ID = 4301

        /** Запускает сервис как foreground (из фона простой startService бросает); ошибки запуска игнорируются. */
        fun start(ctx: Context) {
            runCatching { ctx.startForegroundService(Intent(ctx, RealtimeService::class.java)) }
        }

        fun stop(ctx: Context) {
            runCatching { ctx.stopService(Intent(ctx, RealtimeService::class.java)) }
        }

        private fun ensureChannel(ctx: Context) {
            val nm = ctx.getSystemService(NotificationManager::class.java)
            // The channel is created only once, so later runs skip creation when it already
            // exists.
            if (nm.getNotificationChannel(CH) != null) return
            nm.createNotificationChannel(
                NotificationChannel(CH, "Фоновая связь", NotificationManager.IMPORTANCE_MIN).apply {
                    description = "Доставка звонков и сообщений, когда приложение свёрнуто"
                    setShowBadge(false)
                },
            )
        }
    }
}
