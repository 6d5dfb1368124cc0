/*
 * Click action that removes login from the audience when on is true and adds it otherwise; adding
 * needs a non-null login, because login!! throws on null.
 */
package dev.fenlevio.app.ui

import androidx.compose.runtime.snapshots.SnapshotStateList

internal class ToggleAudienceAction(
    private val on: Boolean,
    private val audience: SnapshotStateList<String>,
    private val login: String?,
) : () -> Unit {

    override fun invoke() {
        if (on) audience.remove(login) else audience.add(login!!)
    }
}
