/*
 * Resets the shared menu key that the library menu actions set.
 */
package dev.fenlevio.app.ui

class SeaMainClearMenu(
    private val menuKey: androidx.compose.runtime.MutableState<String>,
) {
    fun invoke() { menuKey.value = "" }
}
