/*
 * Turns a per-item content-type lambda into one that takes a list index.
 */
package dev.fenlevio.app.ui

private class ItemContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
