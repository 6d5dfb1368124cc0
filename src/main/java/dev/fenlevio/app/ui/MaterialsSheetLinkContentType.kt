package dev.fenlevio.app.ui

internal class MaterialsSheetLinkContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<String>,
) : (Int) -> Any? {
    /**
     * Looks up the URL at [index] and returns its content type; it must be a valid index
     * into items.
     */
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
