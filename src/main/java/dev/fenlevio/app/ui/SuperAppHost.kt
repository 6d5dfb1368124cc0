/*
 * Hosts one app screen with an app switcher that fades in over it. While the overlay is composed,
 * SuperAppHost sets the global superOverlayOpen and hands SuperOverlayDispose to the effect as
 * cleanup. SuperAppSwitcher filters superApps by admin rights and allowed modules and lays them
 * out three per row. CircleButton and PlusButton are round buttons whose hold progress is drawn as
 * a ring by holdRing.
 */
package dev.fenlevio.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AdminPanelSettings
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.ChatBubble
import androidx.compose.material.icons.filled.Contacts
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Mail
import androidx.compose.material.icons.filled.TaskAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import dev.fenlevio.app.AppState

/** Открыт ли сейчас переключатель приложений (поверх любого экрана). */
val superOverlayOpen: MutableState<Boolean> = mutableStateOf(false)

/** Встроенные приложения; модули аккаунта решают, какие из остальных видны. */
private val superApps = listOf(
    SuperApp("chats", "Чаты", Icons.Filled.ChatBubble, true),
    SuperApp("mail", "Почта", Icons.Filled.Mail, true),
    SuperApp("contacts", "Контакты", Icons.Filled.Contacts, true),
    SuperApp("openproject", "Задачи", Icons.Filled.TaskAlt, true),
    SuperApp("seafile", "Файлы", Icons.Filled.Folder, true),
    SuperApp("admin", "Админка", Icons.Filled.AdminPanelSettings, true, adminOnly = true),
    SuperApp("announcements", "Анонсы", Icons.Filled.Campaign, true, adminOnly = true),
)
/**
 * Non-admins see these ids whatever the modules allow, while openproject and seafile need a
 * module. Example: allowed = {seafile} gives a non-admin four tiles.
 */
private val builtInApps = setOf("chats", "mail", "contacts")

/**
 * Экран приложения [appId] с переключателем поверх. [content] получает «открыть переключатель» и
 * долю его появления (0..1).
 */
@Composable
fun SuperAppHost(
    app: AppState,
    appId: String,
    onOpenApp: (String) -> Unit,
    content: @Composable (openSwitcher: () -> Unit, progress: Float) -> Unit,
) {
    // This uses plain remember rather than a saveable state, so the switcher starts closed
    // whenever this composition is recreated.
    val showSuper = remember { mutableStateOf(false) }
    Box(Modifier.fillMaxSize()) {
        // content stays composed under the overlay. progress is only ever 0f or 1f from here and
        // flips with showSuper rather than following the fade.
        content({ showSuper.value = true }, if (showSuper.value) 1f else 0f)
        // AnimatedVisibility keeps the overlay composed until the fade-out ends, so the effect is
        // disposed and the back handler removed only then.
        AnimatedVisibility(showSuper.value, enter = fadeIn(), exit = fadeOut()) {
            DisposableEffect(Unit) {
                superOverlayOpen.value = true
                SuperOverlayDispose()
            }
            BackHandler { showSuper.value = false }
            // For chats the overlay is AppSwitcherContent. Other ids get the grid, whose switch
            // callback closes the overlay before calling onOpenApp, and allowedModulesFlow is
            // collected only while the overlay is shown.
            if (appId == "chats") with(AppSwitcherContent(onOpenApp, app, showSuper)) { Content() }
            else SuperAppSwitcher(appId, { id -> showSuper.value = false; onOpenApp(id) }, { showSuper.value = false }, app.isAdmin, app.allowedModulesFlow.collectAsState().value)
        }
    }
}

/** Сетка приложений: админ видит все, остальные — встроенные и разрешённые модулями. */
@Composable
fun SuperAppSwitcher(current: String, onSwitch: (String) -> Unit, onDismiss: () -> Unit, isAdmin: Boolean, allowed: Set<String>) {
    // An admin sees all seven entries. Everyone else loses every adminOnly entry, even if its id
    // is in allowed.
    val visible = superApps.filter { isAdmin || (!it.adminOnly && (it.id in builtInApps || it.id in allowed)) }
    // The clickable is applied before the paddings, so a tap anywhere outside a tile, margins
    // included, dismisses the switcher; tiles take their own taps.
    Column(
        Modifier.fillMaxSize().background(bg).clickable(onClick = onDismiss).statusBarsPadding().padding(20.dp),
    ) {
        Text("Приложения", color = ink, fontSize = 32.sp, fontWeight = FontWeight.Black)
        Spacer(Modifier.height(16.dp))
        // Example: five visible apps give rows of 3 and 2.
        visible.chunked(3).forEach { row ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                row.forEach { a ->
                    val on = a.id == current
                    // clip precedes background so the fill takes the rounded shape. Tapping the
                    // current app dismisses the switcher instead of reopening the app, and a tile
                    // with ready false takes no taps.
                    Column(
                        Modifier.weight(1f).clip(RoundedCornerShape(18.dp)).background(if (on) accent else card)
                            .clickable(enabled = a.ready) { if (on) onDismiss() else onSwitch(a.id) }.padding(vertical = 16.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // The current tile inverts its colours, with a bg-coloured icon and label
                        // on accent.
                        Icon(a.icon, contentDescription = null, tint = if (on) bg else ink, modifier = Modifier.size(28.dp))
                        Spacer(Modifier.height(6.dp))
                        Text(a.name, color = if (on) bg else ink, fontSize = 13.sp)
                    }
                }
                // Pads a short row with weighted spacers so each tile keeps a third of the width;
                // a row of 2 gets one spacer.
                repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
            }
            Spacer(Modifier.height(12.dp))
        }
    }
}

/** Круглая кнопка: нажатие — [onClick], удержание (кольцо заполняется) — [onLongClick]. */
@Composable
fun CircleButton(text: String, size: Dp, fontSize: TextUnit, onClick: () -> Unit, onLongClick: () -> Unit) {
    val scope = rememberCoroutineScope()
    // The Animatable's value is read inside drawBehind, so changing it redraws the ring without
    // recomposing the button.
    val progress = remember { Animatable(0f) }
    val haptic = LocalHapticFeedback.current
    val ring = accent
    Box(
        Modifier.size(size).clip(CircleShape).background(card)
            .drawBehind { holdRing(progress.value, ring) }
            .pointerInput(onClick, onLongClick) {
                // pointerInput is keyed on both callbacks, so the loop restarts with fresh ones.
                // Each pass of the endless loop handles one press through handlePress, which is
                // given the Animatable and 450.
                awaitPointerEventScope { while (true) handlePress(scope, onClick, progress, 450, haptic, onLongClick) }
            },
        contentAlignment = Alignment.Center,
    ) { Text(text, color = ink, fontSize = fontSize) }
}

/** Круглый «+»: нажатие — [onClick], удержание 600 мс — [onLongClick]. */
@Composable
fun PlusButton(onClick: () -> Unit, onLongClick: () -> Unit) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val progress = remember { mutableFloatStateOf(0f) }
    val held = remember { mutableStateOf(false) }
    // The ring uses bg so it shows against the accent fill.
    val ring = bg
    Box(
        Modifier.size(44.dp).clip(CircleShape).background(accent)
            .drawBehind { holdRing(progress.floatValue, ring) }
            .pointerInput(onClick, onLongClick) {
                // onTap calls onClick only while held is false. held is shared with
                // handlePlusPress, so a press that it marks as held does not also count as a tap.
                detectTapGestures(
                    onPress = { handlePlusPress(scope, held, onLongClick, progress, context) },
                    onTap = { if (!held.value) onClick() },
                )
            },
        contentAlignment = Alignment.Center,
    ) { Text("+", color = bg, fontSize = 24.sp, fontWeight = FontWeight.Bold) }
}

private fun androidx.compose.ui.graphics.drawscope.DrawScope.holdRing(p: Float, color: androidx.compose.ui.graphics.Color) {
    // Nothing is drawn at zero or negative progress.
    if (p <= 0f) return
    val w = 3.dp.toPx()
    // The arc is inset by half the 3 dp stroke so the clip does not cut it, and it starts at -90
    // degrees, the top. Example: p = 0.25 sweeps clockwise from twelve to three o'clock.
    drawArc(color, -90f, 360f * p, false, Offset(w / 2, w / 2), Size(size.width - w, size.height - w), style = Stroke(w))
}
