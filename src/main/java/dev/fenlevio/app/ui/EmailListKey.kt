/*
 * Turns a per-pair key function into an index-based key lookup over the captured list.
 */
package dev.fenlevio.app.ui

internal class EmailListKey(
    private val key: (Pair<String, String>) -> Any,
    private val items: List<Pair<String, String>>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
