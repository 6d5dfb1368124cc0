package dev.fenlevio.app.data

import org.json.JSONException
import org.json.JSONObject

/**
 * Системные сообщения в переписке: «вы включили таймер удаления на 7 дней»,
 * «вас заблокировали» и т.п. Передаются в content сообщения
 * как `[[sys]]{"a":"timer|block|mute","d":<дней>}`.
 *
 * d: -1 = навсегда (бессрочно), 0 = выключено, 7/30 = (временно) на N дней.
 */
object SystemMessage {
    const val PREFIX = "[[sys]]"

    @Throws(JSONException::class)
    fun build(action: String, days: Int): String = PREFIX + JSONObject().put("a", action).put("d", days).toString()

    /** (action, days) если текст — системное сообщение, иначе null. */
    fun parse(content: String?): Pair<String, Int>? {
        // Text without the prefix is an ordinary message, not a system one.
        if (content == null || !content.startsWith(PREFIX)) return null
        return runCatching {
            val o = JSONObject(content.removePrefix(PREFIX))
            // A missing "d" reads as 0, which render treats as switched off. A missing "a" or
            // broken JSON makes parse return null.
            o.getString("a") to o.optInt("d", 0)
        }.getOrNull()
    }

    private fun dur(days: Int): String = when (days) {
        -1 -> "навсегда"; 7 -> "на 7 дней"; 30 -> "на 30 дней"; else -> ""
    }

    /** Читаемая строка; mine — true, если инициатор — текущий пользователь. */
    fun render(action: String, days: Int, mine: Boolean): String {
        val disabled = days == 0
        // Any value other than -1, 7 or 30 gives an empty duration. The trim below then drops the
        // trailing space, so 14 becomes "Вас заблокировали".
        val d = dur(days)
        return when (action) {
            "timer" -> when {
                mine && disabled -> "Вы выключили таймер удаления"
                mine -> "Вы включили таймер удаления сообщений $d"
                disabled -> "Собеседник выключил таймер удаления"
                else -> "Собеседник включил таймер удаления сообщений $d"
            }
            "block" -> when {
                mine && disabled -> "Вы разблокировали собеседника"
                mine -> "Вы заблокировали собеседника $d"
                disabled -> "Вас разблокировали"
                else -> "Вас заблокировали $d"
            }
            "mute" -> when {
                mine && disabled -> "Вы выключили беззвучный режим для собеседника"
                mine -> "Вы включили беззвучный режим для собеседника $d"
                disabled -> "Вам выключили беззвучный режим"
                else -> "Вам включили беззвучный режим $d"
            }
            else -> ""
        }.trim()
    }
}
