/*
 * Places a 10 dp gap before a plus button that sets the shared showCreate flag to true.
 */
package dev.fenlevio.app.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun AdminCreateButtons(showCreate: MutableState<Boolean>) {
    Spacer(Modifier.width(10.dp))
    // Both callbacks do the same thing, so either one raises the flag.
    PlusButton({
        showCreate.value = true
    }, {
        showCreate.value = true
    })
}
