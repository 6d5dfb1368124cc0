package dev.fenlevio.app.ui

import androidx.compose.runtime.MutableState
import dev.fenlevio.app.data.AdminApi
import kotlinx.coroutines.CoroutineScope

class SuperAppsAdminScreen1ExternalSyntheticLambda11(
    val scope: CoroutineScope,
    val firstState: MutableState<*>,
    val admin: AdminApi,
    val text: String,
    val secondState: MutableState<*>,
    val thirdState: MutableState<*>,
    val fourthState: MutableState<*>,
    val fifthState: MutableState<*>,
    val sixthState: MutableState<*>,
) : Function6<String, String, Boolean, String, String, String, Unit> {
    override fun invoke(first: String, second: String, flag: Boolean, third: String, fourth: String, fifth: String) {
        // The five form values and the flag are appended after the captured values in callback
        // order. The five String parameters can be transposed without any compile error.
        submitUserForm(scope, firstState, admin, text, secondState, thirdState, fourthState, fifthState, sixthState, first, second, flag, third, fourth, fifth)
    }
}
