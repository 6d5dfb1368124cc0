package dev.fenlevio.app.ui

// Maps a list index to the key of the item at that index
class GroupSettingsItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * An index outside items throws. The key function's type rules out null keys.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
