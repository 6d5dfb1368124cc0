/*
 * Emits one menu item per sortLabel entry, in the map's iteration order; choosing an item closes
 * the sort menu and sets sortBy to that entry's key.
 */
package dev.fenlevio.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun ColumnScope.AdminSortMenuItems(
    sortLabel: Map<String, String>,
    sortMenu: MutableState<Boolean>,
    sortBy: MutableState<String>,
) {
    for ((key, label) in sortLabel) {
        FenlevioMenuItem(label) {
            sortMenu.value = false
            sortBy.value = key
        }
    }
}
