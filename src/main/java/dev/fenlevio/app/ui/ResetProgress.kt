/*
 * Eases the fill back to zero over 150 ms after a press ends.
 */
package dev.fenlevio.app.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

suspend fun resetProgress(progress: Animatable<Float, AnimationVector1D>) {
    progress.animateTo(0f, animationSpec = tween(150))
}
