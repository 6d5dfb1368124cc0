/*
 * Turns a per-item content-type function into a lookup by list index.
 */
package dev.fenlevio.app.ui

class SfDirContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
