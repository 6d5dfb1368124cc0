package dev.fenlevio.app.ui

import dev.fenlevio.app.data.Attachment

internal class MaterialsSheetAttachmentContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Attachment.Parsed>,
) : (Int) -> Any? {
    /**
     * Looks up the item at [index] and returns its content type; it must be a valid index
     * into items.
     */
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
