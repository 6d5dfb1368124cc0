/*
 * Adapts a per-item content-type function into a lookup by list index.
 */
package dev.fenlevio.app.ui

internal class MailDetailItemContentType(
    private val contentType: (Any?) -> Any?, private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * An index outside the list throws.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
