package dev.fenlevio.app.ui

import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

/**
 * Collects scroll positions and compares each one with the value held in prev, which persists
 * between emissions.
 */
internal class FocusOnScrollCollector<T>(
    private val prev: Ref.IntRef,
    private val keyboardController: SoftwareKeyboardController?,
    private val focusManager: FocusManager,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        val idx = value
        // Dismiss the keyboard once the value drops more than 12 below the previous one
        if (idx < prev.element - 12) {
            keyboardController?.hide()
            focusManager.clearFocus(force = false)
        }

        // Saved on every emission, so only the last step counts: 30 then 17 hides (17 < 18), but
        // 30 then 18 does not.
        prev.element = idx
    }
}
