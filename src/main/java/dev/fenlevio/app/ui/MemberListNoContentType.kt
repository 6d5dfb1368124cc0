/*
 * A single shared content-type function that returns null for any item.
 */
package dev.fenlevio.app.ui

internal object MemberListNoContentType : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
