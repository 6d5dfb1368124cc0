package dev.fenlevio.app.ui

// Maps a list index to the content type of the item at that index
class GroupSettingsItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Unlike the key mapper, this allows a null content type.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
