/*
 * Turns an item-based contentType function into one taking the list index.
 */
package dev.fenlevio.app.ui

private class ItemContentTypeAdapter(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
