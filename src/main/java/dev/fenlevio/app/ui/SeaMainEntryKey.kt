package dev.fenlevio.app.ui

/**
 * Key lookup by index for a lazy `items` call.
 */
internal class SeaMainEntryKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException when index is outside items.
     */
    override fun invoke(
        index: Int,
    ): Any? = key(items[index])
}
