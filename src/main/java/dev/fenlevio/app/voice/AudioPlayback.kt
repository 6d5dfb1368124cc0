package dev.fenlevio.app.voice

import android.content.Context

/** Общий на приложение плеер голосовых сообщений (его члены придут с голосовыми сообщениями). */
class AudioPlayback(context: Context)
