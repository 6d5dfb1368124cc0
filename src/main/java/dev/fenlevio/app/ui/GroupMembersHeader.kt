/*
 * Shows the members section heading with the count of members, so 5 entries read "Участники · 5".
 * Adding or removing entries redraws the label.
 */
package dev.fenlevio.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import dev.fenlevio.app.data.Member

class GroupMembersHeader(private val members: SnapshotStateList<Member>) {
    @Composable
    public operator fun invoke(scope: LazyItemScope) {
        GroupSectionTitle("Участники · " + members.size)
    }
}
