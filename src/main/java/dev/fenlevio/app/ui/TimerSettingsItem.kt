/*
 * Renders one chat's settings block inside a lazy list: mute and block durations, a
 * disappearing-message timer toggle and a delete action. The duration rows store the chosen day
 * count in caller-owned MutableState and persist an absolute end time through app.chatPrefs,
 * computed by untilOf. The timer row writes the next value locally first, then sends it to the
 * server in a coroutine on the given scope, restoring the previous value if that call throws. The
 * delete entry only raises confirmDelete.
 */
package dev.fenlevio.app.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.fenlevio.app.AppState
import dev.fenlevio.app.data.ChatSummary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * muteDays, blockDays and confirmDelete belong to the caller, and timer is read as passed in, so
 * the timer pill changes only when the caller recomposes with a new value.
 */
@Composable
internal fun LazyItemScope.TimerSettingsItem(
    app: AppState,
    chat: ChatSummary,
    timer: Long,
    scope: CoroutineScope,
    muteDays: MutableState<Int>,
    blockDays: MutableState<Int>,
    confirmDelete: MutableState<Boolean>
) {
    GroupSectionTitle("Уведомления")
    // The day count goes into muteDays before the preference write, so the row shows the choice at
    // once. untilOf turns it into an epoch-millisecond deadline: 3 days gives now + 259,200,000,
    // and 0 stores 0 for off. Multiplying by a Long literal keeps the product in Long.
    DurationPillRow("Беззвучный режим", muteDays.value) { days ->
        muteDays.value = days
        app.chatPrefs.setMuteUntil(chat.id, untilOf(days))
    }

    GroupSectionTitle("Приватность")
    // Same flow as the mute row, writing blockDays and the block deadline instead.
    DurationPillRow("Заблокировать собеседника", blockDays.value) { days ->
        blockDays.value = days
        app.chatPrefs.setBlockUntil(chat.id, untilOf(days))
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable {
                // Cycles off -> 7 days -> 30 days -> off (values in seconds)
                val newTimer = when (timer) {
                    // Only an exact 0 or 604800 advances to a longer timer; 2592000 or any other
                    // stored value, such as 86400, falls back to 0.
                    0L -> 604800L
                    604800L -> 2592000L
                    else -> 0L
                }
                app.chatPrefs.setTimer(chat.id, newTimer)
                // If setDisappearTtl fails, the old value is written back, as the server still has it.
                scope.launch { runCatching { app.chats.setDisappearTtl(chat.id, newTimer) }.onFailure { app.chatPrefs.setTimer(chat.id, timer) } }
            }
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Text(
            "Таймер удаления сообщений",
            Modifier.weight(1f),
            color = ink,
            fontSize = 16.sp
        )
        // The colour follows timer > 0, so any positive timer gets the accent background.
        val pillBg by animateColorAsState(
            if (timer > 0L) accent else card, label = "pillBg"
        )
        Box(
            Modifier
                .width(46.dp)
                .height(26.dp)
                .clip(RoundedCornerShape(13.dp))
                .background(pillBg),
            contentAlignment = Alignment.Center
        ) {
            // The incoming content slides in from the right while the old content leaves to the
            // left; SizeTransform with clip keeps the sliding content inside the 46 by 26 dp pill.
            AnimatedContent(
                targetState = timer,
                transitionSpec = {
                    (slideInHorizontally { it } + fadeIn()) togetherWith
                            (slideOutHorizontally { -it } + fadeOut()) using SizeTransform(
                        clip = true
                    )
                }, label = "timer"
            ) { t ->
                when {
                    // Zero or negative shows a plain dot, 2592000 and above shows 30д, and any
                    // positive value below that, such as 86400, shows 7д.
                    t <= 0L -> Box(
                        Modifier
                            .padding(2.dp)
                            .size(22.dp)
                            .clip(CircleShape)
                            .background(ink)
                    )
                    t >= 2592000L -> Text(
                        "30д", Modifier.padding(horizontal = 8.dp),
                        fontSize = 11.sp, fontWeight = FontWeight.Bold,
                        color = if (dark) Color.Black else Color.White
                    )
                    else -> Text(
                        "7д", Modifier.padding(horizontal = 8.dp),
                        fontSize = 11.sp, fontWeight = FontWeight.Bold,
                        color = if (dark) Color.Black else Color.White
                    )
                }
            }
        }
    }

    GroupSectionTitle("Действия")
    // Tapping only sets confirmDelete to true; nothing in this function deletes the chat.
    Text(
        "Удалить диалог",
        modifier = Modifier
            .fillMaxWidth()
            .clickable { confirmDelete.value = true }
            .padding(horizontal = 16.dp, vertical = 16.dp),
        color = badgeRed,
        fontSize = 16.sp,
        fontWeight = FontWeight.SemiBold
    )
}

/** Дни → время окончания в мс (0 = выкл), чтобы срок истекал сам. */
private fun untilOf(days: Int): Long = if (days == 0) 0L else System.currentTimeMillis() + days * 86_400_000L
