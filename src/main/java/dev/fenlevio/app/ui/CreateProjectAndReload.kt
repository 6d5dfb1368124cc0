/*
 * Creates a project, under the current one if one is set, then refreshes the full project list.
 */
package dev.fenlevio.app.ui

import androidx.compose.runtime.MutableState

import dev.fenlevio.app.data.OpApi

import org.json.JSONObject

internal suspend fun createProjectAndReload(api: OpApi, name: String, current: JSONObject?, allProjects: MutableState<List<JSONObject>>) {
    api.createProject(name, current?.let { OpApi.idOf(it) })
    allProjects.value = api.projects()
}
