/*
 * Stores a library's id in the menu key that the other actions clear.
 */
package dev.fenlevio.app.ui

import dev.fenlevio.app.data.SfRepo

class SeaMainSelectRepoMenu(
    private val r: SfRepo,
    private val menuKey: androidx.compose.runtime.MutableState<String>,
) {
    fun invoke() { menuKey.value = r.id }
}
