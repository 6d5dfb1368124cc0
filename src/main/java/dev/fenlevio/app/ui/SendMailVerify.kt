/*
 * Asks the server to send a verification link to the trimmed email and reports the outcome to the
 * user in a long Toast.
 */
package dev.fenlevio.app.ui

import android.content.Context
import android.widget.Toast

import dev.fenlevio.app.AppState

internal suspend fun sendMailVerify(
    app: AppState,
    email: String,
    ctx: Context,
) {
    // Surrounding whitespace is removed before the address is sent.
    val result = runCatching { app.auth.requestMailVerify(email.trim()) }
    // The server reports the address the link was actually sent to.
    result.onSuccess { sentTo ->
        Toast.makeText(
            ctx,
            "Ссылка отправлена на $sentTo. Откройте письмо и перейдите по ней.",
            Toast.LENGTH_LONG,
        ).show()
    }
    // A failure without a message falls back to a fixed text.
    result.onFailure { e ->
        Toast.makeText(ctx, e.message ?: "Не удалось отправить", Toast.LENGTH_LONG).show()
    }
}
