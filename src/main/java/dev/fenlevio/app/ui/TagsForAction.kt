/*
 * Menu callback that clears the menu key, then sets the tags state to the pair of the entry's full
 * path and its name.
 */
package dev.fenlevio.app.ui

import androidx.compose.runtime.MutableState
import dev.fenlevio.app.data.SfEntry

internal class TagsForAction(
    private val full: String,
    private val e: SfEntry,
    private val menuKey: MutableState<String>,
    private val tagsFor: MutableState<Pair<String, String>?>
) : () -> Unit {
    override fun invoke() {
        setMenuKey(menuKey, "")
        setTagsFor(tagsFor, full to e.name)
    }
}
