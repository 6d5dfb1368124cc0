/*
 * Runs a press-and-hold gesture. While the pointer stays down, a coroutine in the outer scope
 * raises a 0-to-1 hold progress and turns on search mode once it reaches 1. Release or
 * cancellation stops that coroutine and resets the progress.
 */
package dev.fenlevio.app.ui

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class PressGestureHandler(
    private val scope: CoroutineScope,
    private val searchHoldState: MutableFloatState,
    private val searchModeState: MutableState<Boolean>
) {
    suspend fun onPress(
        pressScope: PressGestureScope,
        offset: Offset
    ) {
        // Holding for 600 ms fills the progress and switches to search mode
        val holdJob = scope.launch {
            val start = System.currentTimeMillis()
            while (true) {
                val elapsed = System.currentTimeMillis() - start
                // Progress is elapsed time divided by the hold length and clamped to 0..1, so
                // halfway through the hold it reads 0.5.
                val progress = (elapsed / HOLD_MS_F).coerceIn(0f, 1f)
                searchHoldState.floatValue = progress
                if (progress >= 1f) break
                delay(16)
            }
            searchModeState.value = true
        }
        pressScope.tryAwaitRelease()
        // An early release cancels the job before search mode is set. After a full hold the job
        // has already finished, so this cancel does nothing and search mode stays on.
        holdJob.cancel()
        searchHoldState.floatValue = 0f
    }
}
