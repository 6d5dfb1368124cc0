package dev.fenlevio.app.ui

import androidx.compose.runtime.MutableState

import dev.fenlevio.app.AppState

private suspend fun saveProfileField(
    editPhone: kotlin.Boolean,
    value: kotlin.String,
    app: AppState,
    phone: MutableState<kotlin.String?>,
    email: MutableState<kotlin.String?>,
    editField: MutableState<kotlin.String?>,
) {
    // Only one field is sent per call, and request errors are discarded.
    runCatching {
        if (editPhone) {
            app.auth.updateProfile(phone = value)
        } else {
            app.auth.updateProfile(email = value)
        }
    }
    // The shown value is updated whether or not the request succeeded.
    if (editPhone) {
        phone.value = value
    } else {
        email.value = value
    }
    // Setting editField to null ends editing whatever the outcome.
    editField.value = null
}
