/*
 * Adapts a per-pair content-type function into a lookup by list index; an index outside the list
 * throws from the list access.
 */
package dev.fenlevio.app.ui

internal class EmailListContentType(
    private val contentType: (Pair<String, String>) -> Any?,
    private val items: List<Pair<String, String>>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
