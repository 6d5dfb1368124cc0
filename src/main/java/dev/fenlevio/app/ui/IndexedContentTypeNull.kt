/*
 * Reads items at index, so a bad index throws, then returns null.
 */
package dev.fenlevio.app.ui

private class IndexedContentTypeNull(
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
