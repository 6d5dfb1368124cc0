/*
 * Turns a per-item content-type function into an index lookup over items.
 */
package dev.fenlevio.app.ui

class CreateAnnouncementContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {

    override fun invoke(index: Int) = contentType(items[index])
}
