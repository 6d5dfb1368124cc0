package dev.fenlevio.app.ui

internal class MaterialsSheetLinkKey(
    private val key: (Any?) -> Any?,
    private val items: List<String>,
) : (Int) -> Any? {
    /**
     * Looks up the URL at list index p1 and returns its key; p1 must be a valid index into items.
     */
    override fun invoke(p1: Int): Any? =
        key(items[p1])
}
