/*
 * Fetches the status list as JSON objects through OpApi.statuses.
 */
package dev.fenlevio.app.ui

import dev.fenlevio.app.data.OpApi
import org.json.JSONObject

internal fun loadStatuses(api: OpApi): List<JSONObject> = api.statuses()
