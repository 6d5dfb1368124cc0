package dev.fenlevio.app.ui

// Maps a list index to the content type of the item at that index.
class SfHistoryContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * index is looked up in the list captured at construction, so it must be valid for that list.
     */
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
