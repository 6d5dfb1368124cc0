/*
 * Shows the module switcher inside an animated-visibility block and hides it through showSuper; on
 * a switch the flag is cleared before onOpenApp receives the chosen id.
 */
package dev.fenlevio.app.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState

import dev.fenlevio.app.AppState

internal class AppSwitcherContent(
    private val onOpenApp: (String) -> Unit,
    private val app: AppState,
    private val showSuper: MutableState<Boolean>,
) {
    @Composable
    fun AnimatedVisibilityScope.Content() {
        val onSwitch: (String) -> Unit = { id -> showSuper.value = false; onOpenApp(id) }
        val onDismiss: () -> Unit = { showSuper.value = false }
        // collectAsState makes each new allowed-modules value recompose this call.
        SuperAppSwitcher(
            "chats",
            onSwitch,
            onDismiss,
            app.isAdmin,
            app.allowedModulesFlow.collectAsState().value,
        )
    }
}
