package dev.fenlevio.app.ui

import androidx.compose.runtime.MutableState

import dev.fenlevio.app.data.SeafileApi

import org.json.JSONObject

/**
 * Each request fails on its own, leaving only that state null.
 */
suspend fun loadProfileExtra(api: SeafileApi, info: MutableState<JSONObject?>, links: MutableState<List<JSONObject>?>) {
  val accountInfo = runCatching { api.accountInfo() }.getOrNull()
  info.value = accountInfo
  val shareLinks = runCatching { api.allShareLinks() }.getOrNull()
  links.value = shareLinks
}
