/*
 * Runs the password change through onConfirm, clears busy, then calls onDone on success or sets
 * err to a message picked by the kind of failure.
 */
package dev.fenlevio.app.ui

import androidx.compose.runtime.MutableState

import dev.fenlevio.app.data.ApiException

internal suspend fun changePasswordSubmit(
    current: String,
    next: String,
    onConfirm: suspend (String, String) -> Unit,
    onDone: () -> Unit,
    busy: MutableState<Boolean>,
    err: MutableState<String?>,
) {
    val failure = runCatching { onConfirm(current, next) }.exceptionOrNull()
    // busy is cleared on both outcomes, before onDone runs.
    busy.value = false
    if (failure == null) {
        onDone()
    } else if ((failure as? ApiException)?.status == 0) {
        // No connection is reported as such, not as a wrong current password.
        err.value = failure.message
    } else {
        // Any other failure, including non-API exceptions, gets this fixed message.
        err.value = "Не удалось сменить пароль (проверьте текущий)"
    }
}
