package dev.fenlevio.app.ui

// Maps a list index to the key of the item at that index.
class SfHistoryKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * index is looked up in the list captured at construction, so it must be valid for that list.
     */
    override operator fun invoke(index: Int): Any? = key(items[index])
}
