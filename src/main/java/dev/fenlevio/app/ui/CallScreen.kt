/*
 * Draws the call overlay from the call controller's state, participants and screen-track flows,
 * and sends each button press back to the controller. Nothing is drawn while the phase is IDLE.
 * Otherwise one status line is derived from the phase, then either a one-line bar or the full
 * screen is drawn, chosen by the state's minimized flag. Back, the collapse button and the bar
 * only call minimize or maximize, so the controller, not this screen, holds which view shows.
 */
package dev.fenlevio.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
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
import androidx.compose.material.icons.filled.Call
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.fenlevio.app.AppState
import dev.fenlevio.app.call.CallPhase
import kotlinx.coroutines.delay

/**
 * Экран звонка поверх приложения: входящий (принять / отклонить), вызов и идущий звонок (микрофон,
 * динамик, демонстрация экрана, завершить), короткий итог после конца. «Назад» и «Свернуть»
 * сворачивают его в полоску сверху; нажатие на полоску разворачивает обратно.
 */
@Composable
fun CallScreen(app: AppState) {
    val calls = app.callController
    // All three flows are collected before the IDLE check, so they stay subscribed even while
    // nothing is drawn.
    val s by calls.state.collectAsState()
    val people by calls.participants.collectAsState()
    val screen by calls.screenTrack.collectAsState()
    if (s.phase == CallPhase.IDLE) return
    // Only the loop below rewrites now, and status reads it only in CONNECTED, so its stale value
    // in other phases is never shown.
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Keyed by phase: entering CONNECTED starts a one-second tick that recomposes the timer.
    // Leaving that phase ends the loop and restarts the effect for the new phase, where the loop
    // doesn't run.
    LaunchedEffect(s.phase) {
        while (s.phase == CallPhase.CONNECTED) { now = System.currentTimeMillis(); delay(1000) }
    }
    val status = when (s.phase) {
        CallPhase.INCOMING -> if (s.isGroup) "Групповой звонок" else "Входящий звонок"
        CallPhase.OUTGOING -> "Вызов…"
        CallPhase.CONNECTING -> "Соединение…"
        // Elapsed whole seconds are split into minutes and seconds: 125400 ms after connectedAtMs
        // gives 125 s, shown as 2:05. Minutes aren't wrapped into hours, so an hour shows as
        // 60:00, and a clock behind connectedAtMs is clamped to 0:00.
        CallPhase.CONNECTED -> if (s.connectionState == "reconnecting") "Восстановление связи…"
            else ((now - s.connectedAtMs).coerceAtLeast(0) / 1000).let { "%d:%02d".format(it / 60, it % 60) }
        else -> s.note
    }
    // The bar replaces the whole screen and returns early, so the BackHandler below isn't
    // registered while minimized.
    if (s.minimized) {
        Row(
            Modifier.fillMaxWidth().background(Ok).statusBarsPadding().clickable { calls.maximize() }
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("📞 ${s.title} · $status", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
            Text("Вернуться", color = Color.White, fontSize = 13.sp)
        }
        return
    }
    // In ENDED, back isn't intercepted and reaches whatever handler lies beneath. In every other
    // phase it only minimizes and never hangs up.
    BackHandler(enabled = s.phase != CallPhase.ENDED) { calls.minimize() }
    // Сплошной фон ловит нажатия, чтобы они не доходили до экрана под звонком.
    Column(
        Modifier.fillMaxSize().background(bg)
            .clickable(remember { MutableInteractionSource() }, indication = null) {}
            .statusBarsPadding().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(Modifier.fillMaxWidth()) {
            // The collapse button is hidden in the same phase in which back isn't intercepted.
            if (s.phase != CallPhase.ENDED) {
                Text("↓ Свернуть", color = muted, fontSize = 15.sp,
                    modifier = Modifier.clip(RoundedCornerShape(12.dp)).clickable { calls.minimize() }.padding(8.dp))
            }
        }
        Spacer(Modifier.height(40.dp))
        FenlevioAvatar(s.title, null, 96.dp)
        Text(s.title, color = ink, fontSize = 26.sp, fontWeight = FontWeight.Bold, maxLines = 2,
            overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 16.dp))
        Text(status, color = muted, fontSize = 16.sp, modifier = Modifier.padding(top = 6.dp))
        // Участники медиа-комнаты: в групповом звонке — все, в личном — когда собеседник уже в ней.
        if (s.phase == CallPhase.CONNECTED && people.isNotEmpty()) {
            Row(Modifier.padding(top = 20.dp), verticalAlignment = Alignment.CenterVertically) {
                DialerGlyph(DialerIcon.Users, muted, 18)
                // A participant with micOn false gets a mute mark, and the local participant is
                // shown as «Вы» instead of by name.
                Text(people.joinToString { (if (it.isLocal) "Вы" else it.name) + if (it.micOn) "" else " 🔇" },
                    color = ink, fontSize = 14.sp, modifier = Modifier.padding(start = 6.dp))
            }
        }
        // Видео сюда не выводится: отмечаем, кто показывает экран.
        if (screen != null) {
            // The name comes from the first remote participant flagged as sharing. If a screen
            // track exists but none is flagged, the name is empty and the line starts with the
            // icon alone.
            val who = people.firstOrNull { !it.isLocal && it.sharingScreen }?.name.orEmpty()
            Box(Modifier.padding(top = 16.dp).fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(card).padding(24.dp),
                contentAlignment = Alignment.Center) {
                Text("🖥 $who показывает экран", color = ink, fontSize = 15.sp)
            }
        }
        // The weighted spacer takes the remaining height and pushes the button row to the bottom.
        Spacer(Modifier.weight(1f))
        Row(Modifier.fillMaxWidth().padding(bottom = 24.dp), horizontalArrangement = Arrangement.SpaceEvenly) {
            // INCOMING gets decline and accept, and ENDED gets no buttons. OUTGOING, CONNECTING
            // and CONNECTED share the in-call controls.
            when (s.phase) {
                CallPhase.INCOMING -> {
                    CallButton("Отклонить", badgeRed, { calls.decline() }) { DialerGlyph(DialerIcon.PhoneDown, Color.White, 28) }
                    CallButton("Принять", Ok, { calls.accept() }) {
                        Icon(Icons.Filled.Call, contentDescription = null, tint = Color.White, modifier = Modifier.size(28.dp))
                    }
                }
                CallPhase.ENDED -> Unit
                else -> {
                    // An active toggle is a filled ink circle with a bg-coloured glyph, and an
                    // inactive one is a card circle with an ink glyph, so on and off swap the two
                    // colours.
                    val on = ink
                    val off = card
                    CallButton("Микрофон", if (s.muted) on else off, { calls.toggleMute() }) {
                        DialerGlyph(if (s.muted) DialerIcon.MicOff else DialerIcon.Mic, if (s.muted) bg else ink, 28)
                    }
                    // The speaker passes the opposite of the state's current value, while mute and
                    // screen share call the controller's toggle methods.
                    CallButton("Динамик", if (s.speakerOn) on else off, { calls.setSpeaker(!s.speakerOn) }) {
                        DialerGlyph(DialerIcon.Volume, if (s.speakerOn) bg else ink, 28)
                    }
                    CallButton("Экран", if (s.screenSharing) on else off, { calls.toggleScreenShare() }) {
                        DialerGlyph(DialerIcon.Share, if (s.screenSharing) bg else ink, 28)
                    }
                    CallButton("Завершить", badgeRed, { calls.hangup() }) { DialerGlyph(DialerIcon.PhoneDown, Color.White, 28) }
                }
            }
        }
    }
}

/** Круглая кнопка звонка с подписью под ней. */
@Composable
private fun CallButton(label: String, color: Color, onClick: () -> Unit, glyph: @Composable () -> Unit) {
    // Circle and label sit in one clickable column, so tapping the label also runs the action.
    Column(Modifier.clip(RoundedCornerShape(12.dp)).clickable(onClick = onClick).padding(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally) {
        Box(Modifier.size(64.dp).clip(CircleShape).background(color), contentAlignment = Alignment.Center) {
            glyph()
        }
        Text(label, color = muted, fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp))
    }
}
