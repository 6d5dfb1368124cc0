/*
 * Returns a null content type for every row; items[index] is read first, so an out-of-range index
 * throws.
 */
package dev.fenlevio.app.ui

import org.json.JSONObject

private class AudienceItemContentType(private val items: List<JSONObject>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
