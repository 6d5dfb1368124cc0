/*
 * Sets wpId's assignee, sending a blank href as null, plus the lock version read from wp.
 */
package dev.fenlevio.app.ui

import androidx.compose.runtime.MutableState
import dev.fenlevio.app.data.OpApi
import org.json.JSONObject

internal fun assignTo(api: OpApi, wpId: Int, href: String, wp: MutableState<JSONObject?>): JSONObject? =
    api.setAssignee(wpId, href.ifBlank { null }, OpApi.lockVersion(wp.value))
