package dev.fenlevio.app.ui

internal class MaterialsSheetLinkContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<String>,
) : (Int) -> Any? {
    /**
     * Looks up the URL at list index p1 and returns its content type; p1 must be a valid index
     * into items.
     */
    override fun invoke(p1: Int): Any? =
        contentType(items[p1])
}
