/*
 * Tracks a press-and-hold as progress in hold: a launched coroutine raises it from 0 to 1 about
 * every 16 ms and calls onTitleHold at 1, while release or cancellation stops it and resets the
 * progress; with a null onTitleHold nothing happens.
 */
package dev.fenlevio.app.ui

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal suspend fun PressGestureScope.awaitHoldPress(
    offset: Offset,
    onTitleHold: (() -> Unit)?,
    coroutineScope: CoroutineScope,
    hold: MutableFloatState,
) {
    if (onTitleHold != null) {
        val job = coroutineScope.launch {
            val start = System.currentTimeMillis()
            while (true) {
                val elapsed = System.currentTimeMillis() - start
                // Halfway through HOLD_MS_F the value is 0.5, and coerceIn caps any overshoot at
                // 1.
                val p = (elapsed / HOLD_MS_F).coerceIn(0f, 1f)
                hold.floatValue = p
                if (p >= 1f) {
                    onTitleHold()
                    return@launch
                }
                delay(16L)
            }
        }
        tryAwaitRelease()
        // Cancelling first keeps the ticker from overwriting the reset zero.
        job.cancel()
        hold.floatValue = 0f
    }
}
