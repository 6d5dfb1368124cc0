/*
 * Turns a nullable JSON array into a list of strings.
 */
package dev.fenlevio.app.data

import org.json.JSONArray

fun JSONArray?.toStringList(): List<String> {
    // A null array yields an empty list.
    if (this == null) return emptyList()
    return (0 until length()).map { optString(it) }
}
