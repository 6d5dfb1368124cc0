/*
 * Fetches the assignee candidates for projectId as JSON objects through OpApi.
 */
package dev.fenlevio.app.ui

import dev.fenlevio.app.data.OpApi
import org.json.JSONObject

internal fun loadAssignees(api: OpApi, projectId: Int): List<JSONObject> = api.availableAssignees(projectId)
