package dev.fenlevio.app.ui

import androidx.compose.runtime.MutableState

import dev.fenlevio.app.data.SeafileApi

import org.json.JSONObject

suspend fun toggleFileTag(on: Boolean, api: SeafileApi, repoId: String, path: String, id: Int, fileTags: MutableState<List<JSONObject>>) {
  // If on but no matching file tag exists, nothing is removed.
  if (on) {
    // Removing needs the file tag id that links this repo tag to the file
    fileTags.value.firstOrNull { it.optInt("repo_tag_id") == id }?.let { api.removeFileTag(repoId, it.optInt("file_tag_id")) }
  } else {
    api.addFileTag(repoId, path, id)
  }
  // Refetched from the server after either branch.
  fileTags.value = api.fileTags(repoId, path)
}
