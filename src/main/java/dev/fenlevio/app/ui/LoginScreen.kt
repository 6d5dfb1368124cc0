/*
 * Renders a sign-in form whose login, password, busy flag and error text live in remembered state,
 * and sends both values to AuthApi.login from a coroutine tied to the composition. The button and
 * the password field's Done key both call the same local submit, which ignores repeated or
 * incomplete attempts. On success onLoggedIn runs. On failure the exception message, or a fixed
 * fallback, becomes the accent-coloured line under the fields. EntryField and EntryButton are
 * internal, so other screens can reuse the same look.
 */
package dev.fenlevio.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.fenlevio.app.data.AuthApi
import kotlinx.coroutines.launch

/**
 * Sign-in: login and password go to [AuthApi.login], which stores the tokens and the /auth/me
 * user. A failure shows the server's detail (or the no-connection text) under the fields.
 */
@Composable
fun LoginScreen(auth: AuthApi, onLoggedIn: () -> Unit) {
    var login by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()

    // Guards against a second submission while a request runs. The login must contain a non-space
    // character, but the password is only checked for emptiness and is sent untrimmed, so a
    // password of spaces still goes out.
    fun submit() {
        if (busy || login.isBlank() || password.isEmpty()) return
        // The previous error is cleared before the request, so a stale message does not stay
        // beside the busy label.
        busy = true; err = ""
        scope.launch {
            // Only the login is trimmed, e.g. " user " goes out as "user". onLoggedIn runs inside
            // the coroutine, before busy is reset.
            runCatching { auth.login(login.trim(), password) }
                .onSuccess { onLoggedIn() }
                .onFailure { err = it.message ?: "Не удалось войти" }
            // Reached after either outcome, which re-enables the button after a failure.
            busy = false
        }
    }

    // imePadding lifts the centred column above the on-screen keyboard.
    Column(
        Modifier.fillMaxSize().background(bg).statusBarsPadding().imePadding().padding(24.dp),
        verticalArrangement = Arrangement.Center,
    ) {
        Text("fenlevio", color = ink, fontSize = 32.sp, fontWeight = FontWeight.Black)
        Text("Войдите, чтобы продолжить", color = muted, fontSize = 14.sp, modifier = Modifier.padding(top = 4.dp, bottom = 24.dp))
        EntryField("Логин", login, { login = it })
        Spacer(Modifier.height(10.dp))
        // Done on the keyboard submits exactly as the button does.
        EntryField("Пароль", password, { password = it }, secret = true, onDone = ::submit)
        if (err.isNotBlank()) Text(err, color = accent, fontSize = 13.sp, modifier = Modifier.padding(top = 10.dp))
        EntryButton(if (busy) "Вход…" else "Войти", enabled = !busy, onClick = ::submit)
    }
}

/** A card-coloured single-line field with its label as the placeholder; [secret] hides the text. */
@Composable
internal fun EntryField(label: String, value: String, onChange: (String) -> Unit, secret: Boolean = false, onDone: () -> Unit = {}) {
    // secret switches three things together: masked glyphs, the password keyboard and the Done
    // action. A plain field gets the Next action, for which keyboardActions sets no handler.
    BasicTextField(
        value, onChange,
        modifier = Modifier.fillMaxWidth(),
        singleLine = true,
        textStyle = TextStyle(color = ink, fontSize = 16.sp),
        cursorBrush = SolidColor(accent),
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(
            keyboardType = if (secret) KeyboardType.Password else KeyboardType.Text,
            imeAction = if (secret) ImeAction.Done else ImeAction.Next,
        ),
        keyboardActions = KeyboardActions(onDone = { onDone() }),
        decorationBox = { inner ->
            Box(Modifier.fillMaxWidth().heightIn(min = 50.dp).clip(RoundedCornerShape(12.dp)).background(card).padding(horizontal = 14.dp, vertical = 14.dp)) {
                // The label shows only while the value is empty and sits under the text drawn by
                // inner, so it acts as a placeholder.
                if (value.isEmpty()) Text(label, color = muted, fontSize = 16.sp)
                inner()
            }
        },
    )
}

/** The wide accent button; while disabled it turns card-coloured with muted text and takes no clicks. */
@Composable
internal fun EntryButton(text: String, enabled: Boolean, onClick: () -> Unit) {
    // Top padding comes before clip and background, so the 20 dp gap stays outside the coloured
    // rounded area. clickable(enabled) drops taps while the button is disabled.
    Box(
        Modifier.padding(top = 20.dp).fillMaxWidth().height(50.dp).clip(RoundedCornerShape(14.dp))
            .background(if (enabled) accent else card).clickable(enabled = enabled) { onClick() },
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = if (enabled) Color.White else muted, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    }
}
