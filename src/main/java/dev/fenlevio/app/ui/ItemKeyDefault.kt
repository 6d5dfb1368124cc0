/*
 * Key function that returns null for every item it receives.
 */
package dev.fenlevio.app.ui

object ItemKeyDefault : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
