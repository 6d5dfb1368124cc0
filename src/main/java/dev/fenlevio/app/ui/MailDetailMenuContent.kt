/*
 * Shows the forward, spam and delete entries of the mail detail overflow menu. Each click first
 * clears the shared menuOpen flag, then runs its callback.
 */
package dev.fenlevio.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Overflow-menu items (forward/spam/delete); each closes the menu before acting. */
@Composable
internal fun ColumnScope.MailDetailMenuContent(
    onForward: () -> Unit,
    onSpam: () -> Unit,
    onDelete: () -> Unit,
    menuOpen: MutableState<Boolean>,
) {
    FenlevioMenuItem("Переслать") { menuOpen.value = false; onForward() }
    FenlevioMenuItem("В спам") { menuOpen.value = false; onSpam() }
    // The extra true argument is passed only for the delete entry.
    FenlevioMenuItem("Удалить", true) { menuOpen.value = false; onDelete() }
}
