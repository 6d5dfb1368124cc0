package dev.fenlevio.app.ui

/**
 * Maps a list index to `contentType(items[index])` for the page list in
 * PdfPages.
 */
internal class PdfItemContentTypeAt<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any?
{
    /**
     * The index must lie within items, or the lookup throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
