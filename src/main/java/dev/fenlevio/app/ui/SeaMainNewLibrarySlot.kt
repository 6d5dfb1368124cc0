/*
 * Composable slot that, only while inRepo is false, shows a 10 dp spacer and then an add button
 * whose click sets showNewLib to true.
 */
package dev.fenlevio.app.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class SeaMainNewLibrarySlot(
    private val inRepo: Boolean,
    private val showNewLib: androidx.compose.runtime.MutableState<Boolean>,
) {
    @Composable
    fun invoke() {
        if (!inRepo) {
            Spacer(Modifier.width(10.dp))
            SfAddButton({ showNewLib.value = true })
        }
    }
}
