/*
 * Counts a hold against wall-clock time and publishes the fraction done to progress, then vibrates
 * briefly, marks held and calls onHold.
 */
package dev.fenlevio.app.ui

import android.content.Context
import android.os.VibrationEffect
import android.os.Vibrator

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.delay

suspend fun runHold(
    onHold: () -> Unit,
    progress: MutableFloatState,
    context: Context,
    held: MutableState<Boolean>
) {
    val start = System.currentTimeMillis()
    while (true) {
        val elapsed = System.currentTimeMillis() - start
        // Elapsed time over HOLD_MS_F, clamped to 0..1; halfway through the hold gives 0.5.
        val fraction = (elapsed / HOLD_MS_F).coerceIn(0f, 1f)
        progress.floatValue = fraction
        if (fraction >= 1f) break
        // About one frame per tick; cancellation stops the loop here.
        delay(16L)
    }
    try {
        val vm = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        val effect = VibrationEffect.createOneShot(40L, VibrationEffect.DEFAULT_AMPLITUDE)
        vm.vibrate(effect)
    } catch (e: Throwable) {
    }
    held.value = true
    onHold()
}
