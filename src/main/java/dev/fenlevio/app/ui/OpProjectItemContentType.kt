package dev.fenlevio.app.ui

/**
 * Maps a list index to the content type of the item at that index.
 */
class OpProjectItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * Items with equal content types can reuse each other's composition.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
