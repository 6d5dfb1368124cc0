/*
 * On dispose, sets the shared superOverlayOpen flag to false.
 */
package dev.fenlevio.app.ui

import androidx.compose.runtime.DisposableEffectResult

internal class SuperOverlayDisposable : DisposableEffectResult {
    override fun dispose() {
        superOverlayOpen.value = false
    }
}
