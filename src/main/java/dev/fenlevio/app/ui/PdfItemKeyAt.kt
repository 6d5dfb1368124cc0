package dev.fenlevio.app.ui

/**
 * Maps a list index to `key(items[index])` for the page list in PdfPages.
 */
internal class PdfItemKeyAt<T>(
    private val key: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any?
{
    /**
     * The index must lie within items, or the lookup throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
