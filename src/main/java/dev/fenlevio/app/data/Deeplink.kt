/*
 * A parsed link, holding a lowercased type and its trimmed argument.
 */
package dev.fenlevio.app.data

data class Deeplink(val type: String, val arg: String)
