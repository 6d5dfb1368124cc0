/*
 * Keeps the app in the foreground while the screen is shared. start() asks the system to launch
 * the service. onStartCommand then creates the low-importance channel if it is absent and posts an
 * ongoing notification, tagged with the media-projection type on Android 10 and later. stop()
 * stops the service, and onDestroy removes the notification. Failures in start, stop and the
 * foreground promotion are swallowed rather than thrown to the caller.
 */
package dev.fenlevio.app.call

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import dev.fenlevio.app.R

/**
 * Foreground-сервис для демонстрации экрана. На Android 10+ стартует с типом
 * mediaProjection.
 *
 * Уведомление — «служебное»: ongoing, без кнопок.
 */
class ScreenShareService : Service() {

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        return try {
            ensureChannel(this)
            val notification = NotificationCompat.Builder(this, CH)
                .setSmallIcon(R.drawable.ic_fenlevio_notif)
                .setContentTitle("fenlevio")
                .setContentText("Демонстрация экрана")
                .setOngoing(true)
                .build()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The three-argument startForeground overload exists only from API 29, hence the
                // version check.
                startForeground(ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
            } else {
                startForeground(ID, notification)
            }
            // START_STICKY lets the system recreate the service after the process is killed and
            // call this again, possibly with a null intent. The intent is never read here.
            Service.START_STICKY
        } catch (_: Exception) {
            // Не смогли стартовать foreground — тихо гасим сервис,
            // демонстрация не запустится, но приложение не падает.
            stopSelf()
            Service.START_STICKY
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // STOP_FOREGROUND_REMOVE drops the notification together with the foreground state.
        stopForeground(Service.STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }

    companion object {
        private const val CH = "fenlevio_screenshare"
        /**
         * startForeground rejects id 0. Reusing one id means a repeated start replaces the same
         * notification.
         */
        private const val ID = 4302

        private fun ensureChannel(ctx: Context) {
            val nm = ctx.getSystemService(NotificationManager::class.java)
            // The channel is created only once. Android keeps an existing channel's settings, so
            // later edits to its name or importance here do not reach it.
            if (nm.getNotificationChannel(CH) != null) return
            nm.createNotificationChannel(
                NotificationChannel(CH, "Демонстрация экрана", NotificationManager.IMPORTANCE_LOW)
            )
        }

        /** Стартовать foreground-сервис; ошибки старта глотаются. */
        fun start(ctx: Context) {
            // On API 26+ this requires the started service to call startForeground soon, which
            // onStartCommand does before anything else.
            runCatching {
                ContextCompat.startForegroundService(ctx, Intent(ctx, ScreenShareService::class.java))
            }
        }

        fun stop(ctx: Context) {
            runCatching {
                ctx.stopService(Intent(ctx, ScreenShareService::class.java))
            }
        }
    }
}
