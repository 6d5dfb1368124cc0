/*
 * Callable holding one user JSON object; invoking it stores that object in detailUser for the
 * detail view.
 */
package dev.fenlevio.app.ui

import androidx.compose.runtime.MutableState
import org.json.JSONObject

/** Set user for detail view. */
class SelectUserAction(
    private val u: JSONObject,
    private val detailUser: MutableState<JSONObject?>
) : () -> Unit {
    override fun invoke() {
        detailUser.value = u
    }
}
