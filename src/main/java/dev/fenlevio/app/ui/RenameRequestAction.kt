/*
 * Menu callback that clears the menu key, then stores an SfRename with the same arguments
 * DeleteRequestAction uses, but in the rename-request state instead.
 */
package dev.fenlevio.app.ui

import androidx.compose.runtime.MutableState
import dev.fenlevio.app.data.SfEntry

internal class RenameRequestAction(
    private val full: String,
    private val e: SfEntry,
    private val menuKey: MutableState<String>,
    private val renameReq: MutableState<SfRename?>
) : () -> Unit {
    override fun invoke() {
        setMenuKey(menuKey, "")
        setRenameReq(renameReq, SfRename(full, e.name, e.isDir, false))
    }
}
