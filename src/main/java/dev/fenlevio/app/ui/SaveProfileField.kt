package dev.fenlevio.app.ui

import androidx.compose.runtime.MutableState

import dev.fenlevio.app.AppState

internal suspend fun saveProfileField(
    editPhone: kotlin.Boolean,
    value: kotlin.String,
    app: AppState,
    phone: MutableState<kotlin.String?>,
    email: MutableState<kotlin.String?>,
    editField: MutableState<kotlin.String?>,
) {
    // Only one field is sent per call.
    val ok = runCatching {
        if (editPhone) {
            app.auth.updateProfile(phone = value)
        } else {
            app.auth.updateProfile(email = value)
        }
    }.isSuccess
    // A failed request keeps the old value shown.
    if (ok && editPhone) {
        phone.value = value
    } else if (ok) {
        email.value = value
    }
    // Setting editField to null ends editing whatever the outcome.
    editField.value = null
}
