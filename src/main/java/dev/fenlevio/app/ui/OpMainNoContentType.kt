package dev.fenlevio.app.ui

/**
 * Default content type for list items: none.
 */
object OpMainNoContentType : (Any?) -> Nothing? {
    /**
     * Null gives every item the same default content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
