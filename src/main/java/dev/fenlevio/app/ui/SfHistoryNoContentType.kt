package dev.fenlevio.app.ui

// Default content type for history list items: always null.
object SfHistoryNoContentType : (Any?) -> Any? {
    /**
     * Returning null for every item gives all history rows one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
