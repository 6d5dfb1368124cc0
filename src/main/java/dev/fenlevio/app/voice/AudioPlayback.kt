package dev.fenlevio.app.voice

import android.content.Context

/** Общий на приложение плеер голосовых сообщений: играет одно сообщение за раз. */
class AudioPlayback(context: Context) {
    private val appContext = context.applicationContext
}
