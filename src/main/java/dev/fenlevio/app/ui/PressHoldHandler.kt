package dev.fenlevio.app.ui

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Press-and-hold on the attach button: fills `attachHold` from 0 to 1 over 600ms,
 * then resets it and shows the emoji pad. The hold job is cancelled and the
 * progress reset when the press ends.
 */
internal class PressHoldHandler(
    private val scope: CoroutineScope,
    private val attachHold: MutableFloatState,
    private val showEmoji: MutableState<Boolean>,
) {
    suspend fun PressGestureScope.onPress(offset: Offset) {
        val holdJob = scope.launch {
            val start = System.currentTimeMillis()
            while (true) {
                // Elapsed time over 600ms, clamped; e.g. 300ms gives 0.5, 900ms gives 1.
                val p = ((System.currentTimeMillis() - start).toFloat() / HOLD_MS_F).coerceIn(0f, 1f)
                attachHold.floatValue = p
                if (p >= 1f) {
                    // Reset before showing the pad so the button does not stay full.
                    attachHold.floatValue = 0f
                    showEmoji.value = true
                    break
                }
                // About 60 progress updates per second.
                delay(16)
            }
        }
        tryAwaitRelease()
        // Cancelling stops an unfinished hold, so a press released before 600ms never opens the
        // emoji pad.
        holdJob.cancel()
        attachHold.floatValue = 0f
    }
}
