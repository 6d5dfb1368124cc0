/*
 * Runs when the chat screen's effect is disposed: only if this chat is still the open one does it
 * clear openChatId and cancel any voice recording in progress.
 */
package dev.fenlevio.app.ui

import androidx.compose.runtime.DisposableEffectResult
import dev.fenlevio.app.AppState
import dev.fenlevio.app.data.ChatSummary
import dev.fenlevio.app.voice.VoiceRecorder

internal class ChatScreenDisposer(
    private val app: AppState,
    private val chat: ChatSummary,
    private val recorder: VoiceRecorder,
) : DisposableEffectResult {
    override fun dispose() {
        if (app.openChatId == chat.id) {
            app.openChatId = ""   // покинули чат
            if (recorder.isRecording) recorder.cancel()
        }
    }
}
