package dev.fenlevio.app.ui

import dev.fenlevio.app.data.Attachment

internal class MaterialsSheetAttachmentKey(
    private val key: (Any?) -> Any?,
    private val items: List<Attachment.Parsed>,
) : (Int) -> Any? {
    /**
     * Looks up the item at [index] and returns its key; it must be a valid index into items.
     */
    override fun invoke(index: Int): Any? =
        key(items[index])
}
