/*
 * Fetches account info, then all share links, into two Compose states.
 */
package dev.fenlevio.app.ui

import androidx.compose.runtime.MutableState

import dev.fenlevio.app.data.SeafileApi

import org.json.JSONObject

suspend fun loadProfileExtra(api: SeafileApi, info: MutableState<JSONObject?>, links: MutableState<List<JSONObject>?>) {
  // Any failure stores null here, and the share-link fetch still runs.
  info.value = runCatching { api.accountInfo() }.getOrNull()
  links.value = runCatching { api.allShareLinks() }.getOrNull()
}
