/*
 * Stores every argument of restartSfRow, including both changed Ints and defaults. Each invoke
 * passes them back in field order, followed by the composer and changedFlags.
 */
package dev.fenlevio.app.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.graphics.vector.ImageVector

// Recomposes the SfRow with the captured arguments.
class RestartSfRow(
    val icon: ImageVector,
    val color: Long,
    val title: String,
    val subtitle: String,
    val thumb: String,
    val starred: Boolean,
    val encrypted: Boolean,
    val downloaded: Boolean,
    val menuOpen: Boolean,
    val onClick: Function0<*>,
    val onMenu: Function0<*>,
    val onMenuDismiss: Function0<*>,
    val menu: Function3<*, *, *, *>,
    val changed: Int,
    val secondChanged: Int,
    val defaults: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changedFlags: Int) {
        // The four Booleans and the three Function0 callbacks sit next to each other, so their
        // order must be checked against restartSfRow by hand.
        restartSfRow(icon, color, title, subtitle, thumb, starred, encrypted, downloaded, menuOpen, onClick, onMenu, onMenuDismiss, menu, changed, secondChanged, defaults, composer, changedFlags)
    }
}
