/*
 * Item function that returns null for every item, whatever it is.
 */
package dev.fenlevio.app.ui

private object ItemsDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
