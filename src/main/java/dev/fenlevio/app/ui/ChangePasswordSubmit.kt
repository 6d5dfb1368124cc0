package dev.fenlevio.app.ui

import androidx.compose.runtime.MutableState

private suspend fun changePasswordSubmit(
    current: kotlin.String,
    next: kotlin.String,
    onConfirm: suspend (kotlin.String, kotlin.String) -> kotlin.Unit,
    onDone: () -> kotlin.Unit,
    busy: MutableState<kotlin.Boolean>,
    err: MutableState<kotlin.String?>,
) {
    // Any exception thrown by onConfirm counts as failure.
    val ok = runCatching { onConfirm(current, next) }.isSuccess
    // busy is cleared on both outcomes.
    busy.value = false
    if (ok) {
        onDone()
    } else {
        err.value = "Не удалось сменить пароль (проверьте текущий)"
    }
}
