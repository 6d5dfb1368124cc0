package dev.fenlevio.app.ui

/**
 * Maps a list index to the key of the item at that index.
 */
class OpProjectItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * Keys must be unique across items, since lazy lists reject duplicate keys.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
