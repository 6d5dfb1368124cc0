package dev.fenlevio.app.ui

/**
 * Callback that yields null for any item, used by the page list in PdfPages.
 */
internal object NullItemKey : (Any?) -> Any?
{
    /**
     * The item is ignored, so every item gets the same null result.
     */
    override fun invoke(item: Any?): Any? = null
}
