/*
 * Maps a list index to key(index, item) for that position.
 */
package dev.fenlevio.app.ui

private class IndexedItemKey(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
