/*
 * Maps a list index to its item's key through the key function.
 */
package dev.fenlevio.app.ui

class GroupCreateItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int) = items[index].let(key)
}
