package dev.fenlevio.app.ui

/**
 * A key function that returns null for every item, so no item gets a custom key.
 */
object NullItemKey : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
