/*
 * A no-argument callback that toggles one member in the shared selection list.
 */
package dev.fenlevio.app.ui

import androidx.compose.runtime.snapshots.SnapshotStateList
import dev.fenlevio.app.data.Member

internal class GroupCreateToggleMember(
    private val member: Member,
    private val selected: SnapshotStateList<Member>,
) : () -> Unit {
    override fun invoke() {
        selected.toggle(member)
    }
}
