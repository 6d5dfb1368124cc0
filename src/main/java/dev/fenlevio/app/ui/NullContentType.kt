/*
 * Content-type lambda that gives null for every item, whatever it is.
 */
package dev.fenlevio.app.ui

private object NullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
