/*
 * Starts runHold when the press begins and stops it on release, so holding long enough triggers
 * onHold while an early release just clears the progress.
 */
package dev.fenlevio.app.ui

import android.content.Context

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

suspend fun PressGestureScope.handlePlusPress(
    scope: CoroutineScope,
    held: MutableState<Boolean>,
    onHold: () -> Unit,
    progress: MutableFloatState,
    context: Context
) {
    held.value = false
    val job = scope.launch { runHold(onHold, progress, context, held) }
    tryAwaitRelease()
    // No-op if the hold already completed.
    job.cancel()
    progress.floatValue = 0f
}
