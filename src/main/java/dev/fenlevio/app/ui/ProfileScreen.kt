package dev.fenlevio.app.ui

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.fenlevio.app.AppState
import dev.fenlevio.app.data.SeafileApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Профиль: свои данные из сессии (аватар, телефон, почта и её подтверждение), пароль входа, пароли
 * блокировки и двойного дна, переключатели, аккаунт «Файлов» и выход.
 */
@Composable
fun ProfileScreen(app: AppState, onBack: () -> Unit, onLogout: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val user = remember { app.session.user() }
    // «null» от сервера — пустое значение.
    fun field(key: String) = user?.optString(key)?.takeIf { it != "null" }.orEmpty()
    val avatar = remember { mutableStateOf<String?>(field("avatar_url")) }
    val phone = remember { mutableStateOf<String?>(field("phone")) }
    val email = remember { mutableStateOf<String?>(field("email")) }
    val editField = remember { mutableStateOf<String?>(null) }   // "phone" или "email"
    var pw by remember { mutableStateOf<PwDialog?>(null) }
    var lockOn by remember { mutableStateOf(app.security.isLockEnabled()) }
    var decoyOn by remember { mutableStateOf(app.security.hasDecoy()) }
    var showFiles by remember { mutableStateOf(false) }
    val sfToken = remember { app.chatPrefs.getStr("sf_token") }
    val mono by app.chatPrefs.mono.collectAsState()
    val beta by app.chatPrefs.beta.collectAsState()
    val sendOnEnter by app.chatPrefs.sendOnEnter.collectAsState()
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch { uploadAvatar(ctx, uri, app, avatar) }
    }
    val name = field("display_name").ifBlank { field("login") }
    pw?.let { kind ->
        PasswordPage(app, kind) { pw = null; lockOn = app.security.isLockEnabled(); decoyOn = app.security.hasDecoy() }
        return
    }

    Column(Modifier.fillMaxSize().background(bg).statusBarsPadding()) {
        Row(Modifier.fillMaxWidth().padding(start = 12.dp, end = 16.dp, top = 16.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(44.dp).clip(CircleShape).clickable(onClick = onBack), contentAlignment = Alignment.Center) {
                Text("←", color = ink, fontSize = 24.sp)
            }
            Text("Профиль", color = ink, fontSize = 28.sp, fontWeight = FontWeight.Black, modifier = Modifier.padding(start = 8.dp))
        }
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            Column(Modifier.fillMaxWidth().padding(vertical = 12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                // Нажатие на аватар — выбор картинки и загрузка.
                Box(Modifier.clip(CircleShape).clickable { picker.launch("image/*") }) { FenlevioAvatar(name, avatar.value, 96.dp) }
                Text(name, color = ink, fontSize = 22.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 10.dp))
                Text("@${field("login")}", color = muted, fontSize = 14.sp)
            }
            ProfileSection("Контакты")
            ProfileRow("Телефон", phone.value.orEmpty().ifBlank { "не указан" }) { editField.value = "phone" }
            ProfileRow("Почта", email.value.orEmpty().ifBlank { "не указана" }) { editField.value = "email" }
            if (!email.value.isNullOrBlank()) ProfileRow("Подтвердить почту", "", accent) { scope.launch { sendMailVerify(app, email.value.orEmpty(), ctx) } }
            ProfileSection("Безопасность")
            ProfileRow("Сменить пароль", "") { pw = PwDialog.Password }
            ProfileRow("Пароль приложения", if (lockOn) "вкл" else "выкл") { pw = PwDialog.AppLock }
            // Двойное дно открывается только с экрана блокировки, поэтому без пароля приложения его нет.
            if (lockOn) ProfileRow("Пароль двойного дна", if (decoyOn) "вкл" else "выкл") { pw = PwDialog.Decoy }
            if (decoyOn) ProfileRow("Убрать двойное дно", "", accent) { app.security.clearDecoy(); decoyOn = false }
            if (lockOn) ProfileRow("Выключить блокировку", "", accent) { app.security.clearAll(); lockOn = false; decoyOn = false }
            ProfileSection("Настройки")
            ProfileSwitch("Чёрно-белая тема", mono, app.chatPrefs::setMono)
            ProfileSwitch("Бета-функции", beta, app.chatPrefs::setBeta)
            ProfileSwitch("Отправка по Enter", sendOnEnter, app.chatPrefs::setSendOnEnter)
            if (sfToken.isNotBlank()) ProfileRow("Аккаунт «Файлов»", "ссылки") { showFiles = true }
            Spacer(Modifier.height(12.dp))
            ProfileRow("Выйти", "", accent, onLogout)
            Spacer(Modifier.height(24.dp))
        }
    }

    editField.value?.let { key ->
        val isPhone = key == "phone"
        SfInputDialog(if (isPhone) "Телефон" else "Почта", (if (isPhone) phone else email).value.orEmpty(), if (isPhone) "+7…" else "name@example.org", "Сохранить",
            onConfirm = { v -> scope.launch { saveProfileField(isPhone, v.trim(), app, phone, email, editField) } },
            onDismiss = { editField.value = null })
    }
    if (showFiles) SfAccount(SeafileApi(sfToken), onLogout = { app.chatPrefs.setStr("sf_token", ""); showFiles = false }) { showFiles = false }
}

@Composable
private fun ProfileSection(text: String) {
    Text(text, color = muted, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(start = 20.dp, top = 18.dp, bottom = 4.dp))
}

@Composable
private fun ProfileRow(label: String, value: String, color: Color = ink, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 20.dp, vertical = 14.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = color, fontSize = 16.sp, modifier = Modifier.weight(1f))
        Text(value, color = muted, fontSize = 15.sp)
    }
}

@Composable
private fun ProfileSwitch(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().clickable { onChange(!checked) }.padding(horizontal = 20.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = ink, fontSize = 16.sp, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

/**
 * Страница пароля: пароль входа (текущий и новый, через [changePasswordSubmit]) или пароль блокировки /
 * двойного дна (хэшируется в [dev.fenlevio.app.data.SecurityPrefs]); «Назад» закрывает её.
 */
@Composable
private fun PasswordPage(app: AppState, kind: PwDialog, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    var current by remember { mutableStateOf("") }
    var next by remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val err = remember { mutableStateOf<String?>(null) }

    fun submit() {
        if (busy.value || next.isEmpty()) return
        busy.value = true; err.value = null
        scope.launch {
            when (kind) {
                PwDialog.Password -> changePasswordSubmit(current, next, { c, n -> app.auth.changePassword(c, n) }, onDismiss, busy, err)
                // PBKDF2 занимает время, поэтому хэш считается не в главном потоке.
                PwDialog.AppLock -> { withContext(Dispatchers.Default) { app.security.setAppLock(next) }; onDismiss() }
                PwDialog.Decoy -> { withContext(Dispatchers.Default) { app.security.setDecoy(next) }; onDismiss() }
            }
        }
    }

    BackHandler(onBack = onDismiss)
    Column(Modifier.fillMaxSize().background(bg).statusBarsPadding().imePadding().padding(horizontal = 20.dp)) {
        val title = when (kind) { PwDialog.Password -> "Смена пароля"; PwDialog.AppLock -> "Пароль приложения"; PwDialog.Decoy -> "Пароль двойного дна" }
        Row(Modifier.padding(top = 16.dp, bottom = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(44.dp).clip(CircleShape).clickable(onClick = onDismiss), contentAlignment = Alignment.Center) {
                Text("←", color = ink, fontSize = 24.sp)
            }
            Text(title, color = ink, fontSize = 24.sp, fontWeight = FontWeight.Black, modifier = Modifier.padding(start = 8.dp))
        }
        if (kind == PwDialog.Password) {
            EntryField("Текущий пароль", current, { current = it }, secret = true)
            Spacer(Modifier.height(10.dp))
        }
        EntryField("Новый пароль", next, { next = it }, secret = true, onDone = ::submit)
        err.value?.let { Text(it, color = accent, fontSize = 13.sp, modifier = Modifier.padding(top = 10.dp)) }
        EntryButton(if (busy.value) "Сохранение…" else "Сохранить", enabled = !busy.value, onClick = ::submit)
    }
}
