/*
 * Menu callback that clears the menu key, then puts an SfPickReq with false as its first argument,
 * plus full path, name and directory flag, into the pick state.
 */
package dev.fenlevio.app.ui

import androidx.compose.runtime.MutableState
import dev.fenlevio.app.data.SfEntry

internal class PickRequestAction(
    private val full: String,
    private val e: SfEntry,
    private val menuKey: MutableState<String>,
    private val pickReq: MutableState<SfPickReq?>
) : () -> Unit {
    override fun invoke() {
        setMenuKey(menuKey, "")
        setPickReq(pickReq, SfPickReq(false, full, e.name, e.isDir))
    }
}
