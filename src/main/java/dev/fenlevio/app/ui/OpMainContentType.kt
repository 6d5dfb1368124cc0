/*
 * Maps a list index to the contentType of the item at that index; an out-of-range index throws.
 */
package dev.fenlevio.app.ui

import org.json.JSONObject

internal class OpMainContentType(
    private val contentType: (JSONObject) -> Any?,
    private val items: List<JSONObject>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
