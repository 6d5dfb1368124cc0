package dev.fenlevio.app.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Ergonomie tactile : un appui relâché avant [holdMs] déclenche [onTap] au RELÂCHER (et non dès
 * le contact). Un maintien de [holdMs] déclenche [onHold]. Un appui annulé (ex. par un scroll)
 * n'appelle ni l'un ni l'autre.
 */
internal const val HOLD_MS = 600L
internal const val HOLD_MS_F = 600f

internal fun Modifier.tapOrHold(holdMs: Long, onTap: () -> Unit, onHold: () -> Unit) =
    pointerInput(holdMs) {
        // Timeout gives null, so onHold fires while the finger is still down; tryAwaitRelease
        // returns false on cancel, so neither callback runs then.
        detectTapGestures(onPress = {
            val released = withTimeoutOrNull(holdMs) { tryAwaitRelease() }
            if (released == null) onHold()          // maintenu ⇒ action longue
            else if (released) onTap()              // appui net relâché ⇒ tap
        })
    }
