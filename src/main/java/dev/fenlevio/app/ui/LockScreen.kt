/*
 * Shows a password screen and asks AppState's security object which mode, if any, the typed
 * password opens. submit starts the check in a coroutine, shows a busy label meanwhile, and either
 * passes the mode to onUnlock or shows an error and clears the field. Both the keyboard's done
 * action and the button go through submit.
 */
package dev.fenlevio.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.fenlevio.app.AppState
import dev.fenlevio.app.data.AppMode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * App lock: the app password unlocks into [AppMode.NORMAL], the decoy password into
 * [AppMode.DECOY]; anything else shows an error and clears the field.
 */
@Composable
fun LockScreen(app: AppState, onUnlock: (AppMode) -> Unit) {
    var password by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()

    fun submit() {
        // While busy is set, a second press or done action starts no second check, and an empty
        // password is never checked.
        if (busy || password.isEmpty()) return
        busy = true; err = ""
        scope.launch {
            // PBKDF2 with 60 000 iterations takes a moment, so it runs off the main thread.
            val mode = withContext(Dispatchers.Default) { app.security.verify(password) }
            // busy is cleared before either branch, so after a wrong password the field and button
            // accept a new attempt.
            busy = false
            // A null mode counts as a wrong password.
            if (mode != null) onUnlock(mode) else { err = "Неверный пароль"; password = "" }
        }
    }

    Column(
        Modifier.fillMaxSize().background(bg).statusBarsPadding().imePadding().padding(24.dp),
        verticalArrangement = Arrangement.Center,
    ) {
        Text("🔒", fontSize = 40.sp)
        Text("Приложение заблокировано", color = ink, fontSize = 22.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 12.dp))
        Text("Введите пароль", color = muted, fontSize = 14.sp, modifier = Modifier.padding(top = 4.dp, bottom = 24.dp))
        // The field is masked, and the keyboard's done action submits just as the button does.
        EntryField("Пароль", password, { password = it }, secret = true, onDone = ::submit)
        if (err.isNotBlank()) Text(err, color = accent, fontSize = 13.sp, modifier = Modifier.padding(top = 10.dp))
        // The button is disabled and relabelled while a check is running.
        EntryButton(if (busy) "Проверка…" else "Открыть", enabled = !busy, onClick = ::submit)
    }
}
