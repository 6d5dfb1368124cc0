/*
 * Drives the long-press fill: progress climbs linearly from 0 to 1 over holdMs, then the long
 * press fires.
 */
package dev.fenlevio.app.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

import kotlin.jvm.internal.Ref

suspend fun fillHold(
    progress: Animatable<Float, AnimationVector1D>,
    holdMs: Int,
    longFired: Ref.BooleanRef,
    haptic: HapticFeedback,
    onLongClick: () -> Unit
) {
    progress.snapTo(0f)
    progress.animateTo(1f, animationSpec = tween(holdMs, easing = LinearEasing))
    // Reached only if the animation completed; cancelling the caller's job throws out of
    // animateTo, so nothing below runs.
    longFired.element = true
    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
    onLongClick()
}
