package dev.fenlevio.app.ui

import androidx.compose.runtime.MutableState
import dev.fenlevio.app.data.AdminApi
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

class SuperAppsAdminScreen1ExternalSyntheticLambda11(
    val scope: CoroutineScope,
    val firstState: MutableState<JSONObject?>,
    val admin: AdminApi,
    val text: String,
    val secondState: MutableState<String>,
    val thirdState: MutableState<String>,
    val fourthState: MutableState<String>,
    val fifthState: MutableState<String>,
    val sixthState: MutableState<List<JSONObject>?>,
) : Function6<String, String, Boolean, String, String, String, Unit> {
    override fun invoke(first: String, second: String, flag: Boolean, third: String, fourth: String, fifth: String) {
        // The five form values and the flag are appended after the captured values in callback
        // order. The five String parameters can be transposed without any compile error.
        submitUserForm(scope, firstState, admin, text, secondState, thirdState, fourthState, fifthState, sixthState, first, second, flag, third, fourth, fifth)
    }
}
