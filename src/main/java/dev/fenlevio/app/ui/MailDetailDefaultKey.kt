/*
 * Function object that returns null for any item passed in.
 */
package dev.fenlevio.app.ui

internal object MailDetailDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
