/*
 * Disposal result that resets the shared superOverlayOpen flag to false when its effect is
 * disposed.
 */
package dev.fenlevio.app.ui

import androidx.compose.runtime.DisposableEffectResult

internal class SuperOverlayDispose : DisposableEffectResult {
    override fun dispose() {
        // снимаем флаг открытого оверлея
        superOverlayOpen.value = false
    }
}
