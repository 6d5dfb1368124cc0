/*
 * Creates a work package in the current project, then reloads that project's list.
 */
package dev.fenlevio.app.ui

import androidx.compose.runtime.MutableState

import dev.fenlevio.app.data.OpApi

import org.json.JSONObject

internal suspend fun createWorkPackageAndReload(api: OpApi, current: JSONObject?, subject: String, typeHref: String, tasks: MutableState<List<JSONObject>>) {
    // current must be non-null; a null throws before any API call.
    api.createWorkPackage(OpApi.idOf(current!!), subject, typeHref)
    tasks.value = api.workPackages(OpApi.idOf(current))
}
