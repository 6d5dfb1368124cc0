/*
 * A single shared content-type function that ignores its argument and always returns null.
 */
package dev.fenlevio.app.ui

internal object EmailListNoContentType : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
