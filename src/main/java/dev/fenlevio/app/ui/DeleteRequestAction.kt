/*
 * Menu callback that clears the menu key, then puts an SfRename built from the full path, entry
 * name and directory flag into the delete-request state.
 */
package dev.fenlevio.app.ui

import androidx.compose.runtime.MutableState
import dev.fenlevio.app.data.SfEntry

internal class DeleteRequestAction(
    private val full: String,
    private val entry: SfEntry,
    private val menuKey: MutableState<String>,
    private val deleteReq: MutableState<SfRename?>
) : () -> Unit {
    override fun invoke() {
        setMenuKey(menuKey, "")
        setDeleteReq(deleteReq, SfRename(full, entry.name, entry.isDir, false))
    }
}
