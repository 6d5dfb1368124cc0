/*
 * Maps a list index to its item's content type for lazy lists.
 */
package dev.fenlevio.app.ui

class GroupCreateItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = items[index].let(contentType)
}
