/*
 * Loads a repository's tags, then one file's tags, into Compose states.
 */
package dev.fenlevio.app.ui

import androidx.compose.runtime.MutableState

import dev.fenlevio.app.data.SeafileApi

import org.json.JSONObject

suspend fun loadSfTags(api: SeafileApi, repoId: String, path: String, repoTags: MutableState<List<JSONObject>?>, fileTags: MutableState<List<JSONObject>>) {
  repoTags.value = api.repoTags(repoId)
  // This runs only if the repo tag fetch succeeded, because exceptions propagate to the caller.
  fileTags.value = api.fileTags(repoId, path)
}
