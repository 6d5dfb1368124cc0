package dev.fenlevio.app.ui

internal class MaterialsSheetLinkKey(
    private val key: (Any?) -> Any?,
    private val items: List<String>,
) : (Int) -> Any? {
    /**
     * Looks up the URL at [index] and returns its key; it must be a valid index into items.
     */
    override fun invoke(index: Int): Any? =
        key(items[index])
}
