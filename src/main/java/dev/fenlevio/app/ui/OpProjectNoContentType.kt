package dev.fenlevio.app.ui

/**
 * Default content type for list items: none.
 */
object OpProjectNoContentType : (Any?) -> Nothing? {
    /**
     * Null gives every project row the same default content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
