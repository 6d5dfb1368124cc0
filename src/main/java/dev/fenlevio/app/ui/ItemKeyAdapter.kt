/*
 * Turns an item-based key function into one taking list indices.
 */
package dev.fenlevio.app.ui

private class ItemKeyAdapter(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
