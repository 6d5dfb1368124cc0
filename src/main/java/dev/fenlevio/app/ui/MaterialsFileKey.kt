/*
 * Turns a per-item key lambda into an index-based function over a fixed list.
 */
package dev.fenlevio.app.ui

private class MaterialsFileKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
