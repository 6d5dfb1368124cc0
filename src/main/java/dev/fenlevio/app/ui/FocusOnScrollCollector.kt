package dev.fenlevio.app.ui

import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collects scroll positions and compares each one with the previous one, kept in prev
 * between emissions.
 */
internal class FocusOnScrollCollector(
    private val keyboardController: SoftwareKeyboardController?,
    private val focusManager: FocusManager,
) : FlowCollector<Int> {
    private var prev = 0

    override suspend fun emit(value: Int) {
        // Dismiss the keyboard once the value drops more than 12 below the previous one
        if (value < prev - 12) {
            keyboardController?.hide()
            focusManager.clearFocus(force = false)
        }

        // Saved on every emission, so only the last step counts: 30 then 17 hides (17 < 18), but
        // 30 then 18 does not.
        prev = value
    }
}
