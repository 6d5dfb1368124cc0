/*
 * Builds each row's lazy-list key by passing its index and JSON item to key.
 */
package dev.fenlevio.app.ui

import org.json.JSONObject

private class AudienceItemKey(private val key: (Int, JSONObject) -> Any, private val items: List<JSONObject>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
