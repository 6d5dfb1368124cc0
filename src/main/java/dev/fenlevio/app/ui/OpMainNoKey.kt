package dev.fenlevio.app.ui

/**
 * Default content type for list items: none.
 */
object OpMainNoKey : (Any?) -> Nothing? {
    /**
     * A null key makes the list fall back to position-based keys.
     */
    override fun invoke(item: Any?): Nothing? = null
}
