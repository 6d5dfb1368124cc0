package dev.fenlevio.app.ui

/**
 * Content type lookup by index for a lazy `items` call.
 */
internal class SeaMainRepoContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException when index is outside items.
     */
    override fun invoke(
        index: Int,
    ): Any? = contentType(items[index])
}
