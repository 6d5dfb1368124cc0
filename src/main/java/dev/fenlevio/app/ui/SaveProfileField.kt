package dev.fenlevio.app.ui

import androidx.compose.runtime.MutableState

import dev.fenlevio.app.AppState

internal suspend fun saveProfileField(
    editPhone: Boolean,
    value: String,
    app: AppState,
    phone: MutableState<String?>,
    email: MutableState<String?>,
    editField: MutableState<String?>,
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
