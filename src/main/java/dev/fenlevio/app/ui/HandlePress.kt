/*
 * Handles one press gesture: after the pointer goes down, a fill job animates toward a long click
 * while the press is tracked until release or cancellation, then the fill is stopped and eased
 * back to zero.
 */
package dev.fenlevio.app.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

suspend fun AwaitPointerEventScope.handlePress(
    scope: CoroutineScope,
    onClick: () -> Unit,
    progress: Animatable<Float, AnimationVector1D>,
    holdMs: Int,
    haptic: HapticFeedback,
    onLongClick: () -> Unit
) {
    awaitFirstDown()
    val longFired = Ref.BooleanRef()
    val fillJob = scope.launch {
        fillHold(progress, holdMs, longFired, haptic, onLongClick)
    }
    // Returns null if the gesture was cancelled, for example because the pointer was consumed or
    // left the bounds.
    val up = waitForUpOrCancellation()
    fillJob.cancel()
    scope.launch { resetProgress(progress) }
    // A plain click only counts if the long press did not already fire.
    if (up != null && !longFired.element) {
        onClick()
    }
}
