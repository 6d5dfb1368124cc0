/*
 * Same as PickRequestAction except the SfPickReq's first argument is true; it clears the menu key
 * first, then stores the request in the pick state.
 */
package dev.fenlevio.app.ui

import androidx.compose.runtime.MutableState
import dev.fenlevio.app.data.SfEntry

internal class PickRequestFlaggedAction(
    private val full: String,
    private val e: SfEntry,
    private val menuKey: MutableState<String>,
    private val pickReq: MutableState<SfPickReq?>
) : () -> Unit {
    override fun invoke() {
        setMenuKey(menuKey, "")
        setPickReq(pickReq, SfPickReq(true, full, e.name, e.isDir))
    }
}
