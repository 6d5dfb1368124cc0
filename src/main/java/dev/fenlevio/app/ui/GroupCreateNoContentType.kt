package dev.fenlevio.app.ui

// Default content type for lazy list items: none.
object GroupCreateNoContentType : (Any?) -> Nothing? {
    /**
     * Every item maps to null, whatever its value.
     */
    override fun invoke(item: Any?): Nothing? = null
}
