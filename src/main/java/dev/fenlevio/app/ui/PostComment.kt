package dev.fenlevio.app.ui

import dev.fenlevio.app.data.OpApi
import org.json.JSONObject

/**
 * Adds a comment with the given body to wpId and returns the JSON response.
 */
internal fun postComment(api: OpApi, wpId: Int, body: String): JSONObject = api.addComment(wpId, body)
