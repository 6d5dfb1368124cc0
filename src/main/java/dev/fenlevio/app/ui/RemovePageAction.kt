/*
 * Deletes the page draft at a fixed index from the shared snapshot list.
 */
package dev.fenlevio.app.ui

import androidx.compose.runtime.snapshots.SnapshotStateList

internal class RemovePageAction(
	private val pages: SnapshotStateList<PageDraft>,
	private val i: Int
) : Function0<Unit> {

	override fun invoke() {
		// The index i is fixed when the action is built, and an index outside the list throws.
		pages.removeAt(i)
	}
}
