package dev.fenlevio.app.ui

// Default key for history list items: always null.
object SfHistoryDefaultKey : (Any?) -> Any? {
    /**
     * Returning null for every item leaves the lazy list to key each item by its position.
     */
    override fun invoke(p1: Any?): Any? = null
}
