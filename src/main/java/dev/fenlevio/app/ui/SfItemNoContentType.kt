/*
 * Content-type function that returns null for any item it is given.
 */
package dev.fenlevio.app.ui

object SfItemNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
