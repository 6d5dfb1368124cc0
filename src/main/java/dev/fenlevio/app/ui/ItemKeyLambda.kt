/*
 * Maps a lazy-list index to the key computed for the item at that index.
 */
package dev.fenlevio.app.ui

class ItemKeyLambda<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
