/*
 * Calls changePasswordSubmit directly with a lambda that throws or returns, sharing the busy and
 * err states and the done flag across three calls.
 */
package dev.fenlevio.app.ui

import androidx.compose.runtime.mutableStateOf
import dev.fenlevio.app.data.ApiException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The password change's outcome: a refused current password and a lost connection are told apart. */
class ChangePasswordSubmitTest {
    @Test fun wrongCurrentPasswordAndNoConnectionGiveTheirOwnErrors() = runBlocking {
        val busy = mutableStateOf(true)
        val err = mutableStateOf<String?>(null)
        var done = false
        // A 400 is replaced by a fixed hint to check the current password, and busy is cleared.
        changePasswordSubmit("a", "b", { _, _ -> throw ApiException("Неверный текущий пароль · код 400", 400) }, { done = true }, busy, err)
        assertEquals("Не удалось сменить пароль (проверьте текущий)", err.value)
        assertFalse(busy.value)
        // Status 0 keeps the exception's own message, and the success callback is never run.
        changePasswordSubmit("a", "b", { _, _ -> throw ApiException("Нет соединения. Проверьте интернет.", 0) }, { done = true }, busy, err)
        assertEquals("Нет соединения. Проверьте интернет.", err.value)
        assertFalse(done)
        // A lambda that returns runs the done callback.
        changePasswordSubmit("a", "b", { _, _ -> }, { done = true }, busy, err)
        assertTrue(done)
    }
}
