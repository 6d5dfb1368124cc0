package dev.fenlevio.app.ui

import dev.fenlevio.app.data.Attachment

internal class MaterialsSheetAttachmentKey(
    private val key: (Any?) -> Any?,
    private val items: List<Attachment.Parsed>,
) : (Int) -> Any? {
    /**
     * Looks up the item at list index p1 and returns its key; p1 must be a valid index into items.
     */
    override fun invoke(p1: Int): Any? =
        key(items[p1])
}
