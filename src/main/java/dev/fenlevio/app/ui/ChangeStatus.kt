/*
 * Sets wpId's status to href, passing the lock version read from wp's current value.
 */
package dev.fenlevio.app.ui

import androidx.compose.runtime.MutableState
import dev.fenlevio.app.data.OpApi
import org.json.JSONObject

internal fun changeStatus(api: OpApi, wpId: Int, href: String, wp: MutableState<JSONObject?>): JSONObject =
    api.setStatus(wpId, href, OpApi.lockVersion(wp.value))
