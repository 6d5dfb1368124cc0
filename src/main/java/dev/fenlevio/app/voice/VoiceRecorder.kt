package dev.fenlevio.app.voice

import android.content.Context
import android.media.MediaRecorder
import java.io.File

/** Запись голосового сообщения (AAC в .m4a) во временный файл кэша. */
class VoiceRecorder(private val context: Context) {
    private var recorder: MediaRecorder? = null
    private var file: File? = null
    private var startedAt = 0L
    val isRecording: Boolean get() = recorder != null

    /** Начинает запись; false, если микрофон недоступен. */
    fun start(): Boolean {
        if (isRecording) return true
        val f = File.createTempFile("voice_", ".m4a", context.cacheDir)
        return runCatching {
            recorder = MediaRecorder(context).apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setOutputFile(f.absolutePath)
                prepare()
                start()
            }
            file = f; startedAt = System.currentTimeMillis()
            true
        }.getOrElse { recorder?.release(); recorder = null; f.delete(); false }
    }

    /** Останавливает запись: файл и длительность в секундах (не меньше 1); null — записи не было. */
    fun stop(): Pair<File, Int>? {
        val r = recorder ?: return null
        val ok = runCatching { r.stop() }.isSuccess
        r.release(); recorder = null
        val f = file ?: return null
        file = null
        if (!ok) { f.delete(); return null }
        return f to ((System.currentTimeMillis() - startedAt) / 1000).toInt().coerceAtLeast(1)
    }

    /** Прерывает запись и удаляет файл. */
    fun cancel() {
        recorder?.let { runCatching { it.stop() }; it.release() }
        recorder = null
        file?.delete(); file = null
    }
}
