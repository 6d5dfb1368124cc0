/*
 * Turns a per-item content-type lambda into an index-based function over a fixed list.
 */
package dev.fenlevio.app.ui

private class MaterialsFileContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
