package dev.fenlevio.app.ui

/**
 * Maps a list index to the key of the item at that index.
 */
class OpMainItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * index must lie within items, otherwise an out-of-bounds exception is thrown.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
