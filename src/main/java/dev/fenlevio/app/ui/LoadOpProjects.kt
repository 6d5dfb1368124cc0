/*
 * Fetches all projects from the API and stores them in the given state.
 */
package dev.fenlevio.app.ui

import androidx.compose.runtime.MutableState

import dev.fenlevio.app.data.OpApi

import org.json.JSONObject

internal suspend fun loadOpProjects(api: OpApi, allProjects: MutableState<List<JSONObject>>) {
    allProjects.value = api.projects()
}
