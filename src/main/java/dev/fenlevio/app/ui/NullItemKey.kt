package dev.fenlevio.app.ui

/**
 * A key function that returns null for every item, so no item gets a custom key. Used by the page
 * list in PdfPages.
 */
object NullItemKey : (Any?) -> Any? {
    /**
     * The item is ignored, so every item gets the same null result.
     */
    override fun invoke(it: Any?): Any? = null
}
