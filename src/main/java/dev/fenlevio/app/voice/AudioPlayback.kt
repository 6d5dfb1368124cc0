package dev.fenlevio.app.voice

import android.content.Context
import android.media.MediaPlayer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Общий на приложение плеер голосовых сообщений: играет одно за раз. [playingId] — что играет
 * сейчас ("" — ничего); новое сообщение останавливает прежнее.
 */
class AudioPlayback(context: Context) {
    private var player: MediaPlayer? = null
    private val _playingId = MutableStateFlow("")
    val playingId: StateFlow<String> = _playingId

    /** Нажатие на «▶/⏸»: играющее останавливается, другое начинает играть с начала. */
    fun toggle(id: String, url: String) {
        val same = _playingId.value == id
        stop()
        if (same) return
        _playingId.value = id
        player = MediaPlayer().apply {
            setOnPreparedListener { it.start() }
            setOnCompletionListener { stop() }
            setOnErrorListener { _, _, _ -> stop(); true }
            runCatching { setDataSource(url); prepareAsync() }.onFailure { stop() }
        }
    }

    fun stop() {
        player?.let { runCatching { it.release() } }
        player = null
        _playingId.value = ""
    }
}
