/*
 * Adapts a per-item key function into a lookup by list index.
 */
package dev.fenlevio.app.ui

internal class MailDetailItemKey(
    private val key: (Any?) -> Any?, private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(items[i])
}
