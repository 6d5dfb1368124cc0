/*
 * Keeps per-chat and global chat settings in one private SharedPreferences file and mirrors each
 * in a MutableStateFlow that is exposed read-only, so observers see every change. Each flow is
 * seeded from storage when the object is constructed, in declaration order. Every setter builds a
 * new collection or value, publishes it to its flow and writes it back with apply(). Sets are
 * stored as string sets, booleans directly, and maps as JSON object strings. Mute and block keep a
 * map of end times plus a derived set of active chat ids, which is computed at construction and
 * again only inside setUntil.
 */
package dev.fenlevio.app.data

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONArray
import org.json.JSONObject

class ChatPrefs(context: Context) {
    /**
     * Every key in the companion object and every key passed to setStr shares this single file.
     */
    private val sp: SharedPreferences =
        context.getSharedPreferences("fenlevio.chatprefs.v1", Context.MODE_PRIVATE)

    /**
     * toSet copies the set returned by preferences, and toggle always builds a new set, so the
     * instance read from SharedPreferences is never modified in place.
     */
    private val _pinned = MutableStateFlow(sp.getStringSet(KEY_PIN, emptySet())!!.toSet())
    val pinned: StateFlow<Set<String>> = _pinned

    fun togglePin(chatId: String) {
        val next = toggle(_pinned.value, chatId)
        sp.edit().putStringSet(KEY_PIN, next).apply()
        _pinned.value = next
    }

    // ---- mute: chatId -> until (0 = off, -1 = indefinite) ----
    private val _muteUntil = MutableStateFlow(loadLongMap(KEY_MUTE_UNTIL))
    /**
     * Declared after _muteUntil because it reads that flow's value, and property initializers run
     * top to bottom.
     */
    private val _muted = MutableStateFlow(activeKeys(_muteUntil.value))
    val muted: StateFlow<Set<String>> = _muted

    fun muteUntil(chatId: String): Long = _muteUntil.value[chatId] ?: 0L
    fun isMuted(chatId: String): Boolean = isActive(muteUntil(chatId))
    /**
     * until — время окончания в мс (0 = выкл, -1 = бессрочно); прошедшее время значит «выкл».
     */
    fun setMuteUntil(chatId: String, until: Long) = setUntil(_muteUntil, KEY_MUTE_UNTIL, _muted, chatId, until)
    /**
     * Any active mute, whether timed or indefinite, is cleared to 0; otherwise the chat becomes
     * muted indefinitely (-1). A mute that has already expired counts as off, so toggling it mutes
     * again.
     */
    fun toggleMute(chatId: String) = setMuteUntil(chatId, if (isMuted(chatId)) 0 else -1)

    // ---- decoy (chatId-keyed) ----
    private val _decoy = MutableStateFlow(sp.getStringSet(KEY_DECOY, emptySet())!!.toSet())
    val decoy: StateFlow<Set<String>> = _decoy
    fun isDecoyVisible(chatId: String): Boolean = chatId in _decoy.value
    fun toggleDecoy(chatId: String) {
        val next = toggle(_decoy.value, chatId)
        sp.edit().putStringSet(KEY_DECOY, next).apply()
        _decoy.value = next
    }

    // ---- decoy for file attachments, keyed per attachment rather than per chat ----
    private val _fileDecoy = MutableStateFlow(sp.getStringSet(KEY_FILE_DECOY, emptySet())!!.toSet())
    val fileDecoy: StateFlow<Set<String>> = _fileDecoy
    fun isFileDecoy(key: String): Boolean = key in _fileDecoy.value
    fun toggleFileDecoy(key: String) {
        val next = toggle(_fileDecoy.value, key)
        sp.edit().putStringSet(KEY_FILE_DECOY, next).apply()
        _fileDecoy.value = next
    }

    // ---- send on Enter (global) ----
    private val _sendOnEnter = MutableStateFlow(sp.getBoolean(KEY_SEND_ENTER, false))
    val sendOnEnter: StateFlow<Boolean> = _sendOnEnter
    fun setSendOnEnter(v: Boolean) { _sendOnEnter.value = v; sp.edit().putBoolean(KEY_SEND_ENTER, v).apply() }

    // ---- beta mode (global opt-in). Off by default. ----
    private val _beta = MutableStateFlow(sp.getBoolean(KEY_BETA, false))
    val beta: StateFlow<Boolean> = _beta
    fun setBeta(v: Boolean) { _beta.value = v; sp.edit().putBoolean(KEY_BETA, v).apply() }

    // ---- monochrome contrast (global). Default off. ----
    private val _mono = MutableStateFlow(sp.getBoolean(KEY_MONO, false))
    val mono: StateFlow<Boolean> = _mono
    fun setMono(v: Boolean) { _mono.value = v; sp.edit().putBoolean(KEY_MONO, v).apply() }

    // ---- arbitrary string values (local only) ----
    fun getStr(key: String): String = sp.getString(key, "") ?: ""
    /**
     * A key equal to one of the companion constants would overwrite that setting in the shared
     * file.
     */
    fun setStr(key: String, v: String) { sp.edit().putString(key, v).apply() }

    // ---- block: chatId -> until (0 = off, -1 = indefinite) ----
    private val _blockUntil = MutableStateFlow(loadLongMap(KEY_BLOCK_UNTIL))
    private val _blocked = MutableStateFlow(activeKeys(_blockUntil.value))
    val blocked: StateFlow<Set<String>> = _blocked
    fun blockUntil(chatId: String): Long = _blockUntil.value[chatId] ?: 0L
    fun setBlockUntil(chatId: String, until: Long) = setUntil(_blockUntil, KEY_BLOCK_UNTIL, _blocked, chatId, until)
    /**
     * Works like toggleMute: an active block is cleared, and any other state becomes an indefinite
     * block.
     */
    fun toggleBlock(chatId: String) = setBlockUntil(chatId, if (isActive(blockUntil(chatId))) 0 else -1)

    // ---- drafts (chatId -> text), persisted locally ----
    private val _drafts = MutableStateFlow(loadDrafts())
    val drafts: StateFlow<Map<String, String>> = _drafts
    /**
     * Any failure while reading or parsing the JSON yields an empty map, so all saved drafts are
     * dropped rather than partly loaded.
     */
    private fun loadDrafts(): Map<String, String> = runCatching {
        val j = JSONObject(sp.getString(KEY_DRAFTS, "{}") ?: "{}")
        j.keys().asSequence().associateWith { j.getString(it) }
    }.getOrDefault(emptyMap())
    fun draft(chatId: String): String = _drafts.value[chatId].orEmpty()
    fun setDraft(chatId: String, text: String) {
        val next = _drafts.value.toMutableMap()
        // Blank text deletes the draft. Both branches return early when nothing would change,
        // which skips the flow update and the write. For example, with "hi" stored, setDraft(id,
        // "hi") does nothing, and setDraft(id, "  ") removes the entry.
        if (text.isBlank()) { if (next.remove(chatId) == null) return } else { if (next[chatId] == text) return; next[chatId] = text }
        _drafts.value = next
        // The cast selects JSONObject's Map constructor, so the map is written as a flat {chatId:
        // text} object that loadDrafts can read back.
        sp.edit().putString(KEY_DRAFTS, JSONObject(next as Map<*, *>).toString()).apply()
    }

    // ---- disappearing timer (chatId -> seconds, 0 = off), local-only ----
    private val _timers = MutableStateFlow(loadTimers())
    val timers: StateFlow<Map<String, Long>> = _timers
    private fun loadTimers(): Map<String, Long> = runCatching {
        val j = JSONObject(sp.getString(KEY_TIMERS, "{}") ?: "{}")
        j.keys().asSequence().associateWith { j.getLong(it) }
    }.getOrDefault(emptyMap())
    fun timer(chatId: String): Long = _timers.value[chatId] ?: 0L // 0 = off
    fun setTimer(chatId: String, seconds: Long) {
        // Zero or negative seconds remove the entry, so timer() then reports 0 (off).
        val next = _timers.value.toMutableMap().also { if (seconds <= 0) it.remove(chatId) else it[chatId] = seconds }
        _timers.value = next
        sp.edit().putString(KEY_TIMERS, JSONObject(next as Map<*, *>).toString()).apply()
    }

    // ---- pinned messages (chatId -> set of msg ids), per-device/local only ----
    private val _pinnedMsgs = MutableStateFlow(loadPinnedMsgs())
    val pinnedMsgs: StateFlow<Map<String, Set<String>>> = _pinnedMsgs
    private fun loadPinnedMsgs(): Map<String, Set<String>> = runCatching {
        val j = JSONObject(sp.getString(KEY_PINMSG, "{}") ?: "{}")
        j.keys().asSequence().associateWith {
            val a = j.getJSONArray(it)
            (0 until a.length()).map { i -> a.getString(i) }.toSet()
        }
    }.getOrDefault(emptyMap())
    fun pinnedMsgsFor(chatId: String): Set<String> = _pinnedMsgs.value[chatId].orEmpty()
    fun togglePinMsg(chatId: String, msgId: String) {
        val set = (_pinnedMsgs.value[chatId] ?: emptySet()).toMutableSet()
        // add returns false when the id is already present, so one call either pins or unpins the
        // message.
        if (!set.add(msgId)) set.remove(msgId)
        // An emptied set removes the chat key entirely, so the map never holds empty entries.
        val next = _pinnedMsgs.value.toMutableMap().also { if (set.isEmpty()) it.remove(chatId) else it[chatId] = set }
        _pinnedMsgs.value = next
        // Each set is written as a JSONArray because loadPinnedMsgs reads each value with
        // getJSONArray.
        sp.edit().putString(KEY_PINMSG, JSONObject(next.mapValues { JSONArray(it.value.toList()) } as Map<*, *>).toString()).apply()
    }

    // ---------------- helpers ----------------
    private fun activeKeys(m: Map<String, Long>): Set<String> = m.filterValues { isActive(it) }.keys.toSet()
    /**
     * -1 is indefinite. Any other value is a wall-clock time in milliseconds that must still lie
     * in the future, so 0 and past times are inactive. For example, now + 60000 stays active for
     * one minute.
     */
    private fun isActive(until: Long): Boolean = until == -1L || until > System.currentTimeMillis()
    private fun setUntil(
        flow: MutableStateFlow<Map<String, Long>>,
        key: String,
        derived: MutableStateFlow<Set<String>>,
        chatId: String,
        until: Long
    ) {
        val next = flow.value.toMutableMap()
        // 0 drops the entry, so later lookups return the default 0. A past time is kept in the map
        // but is excluded from the derived set.
        if (until == 0L) next -= chatId else next[chatId] = until
        flow.value = next
        // Recomputed from the whole map, so entries for other chats that have expired since the
        // last call also drop out here.
        derived.value = activeKeys(next)
        sp.edit().putString(key, JSONObject(next as Map<*, *>).toString()).apply()
    }
    /**
     * Reads the flat {chatId: number} JSON that setUntil writes; a parse failure yields an empty
     * map.
     */
    private fun loadLongMap(key: String): Map<String, Long> = runCatching {
        val j = JSONObject(sp.getString(key, "{}") ?: "{}")
        j.keys().asSequence().associateWith { j.getLong(it) }
    }.getOrDefault(emptyMap())
    private fun toggle(set: Set<String>, id: String): Set<String> =
        if (id in set) set - id else set + id

    /**
     * These strings are the stored key names. Changing one means values already saved under the
     * old name are no longer read.
     */
    private companion object {
        const val KEY_PIN = "pinned"
        const val KEY_MUTE_UNTIL = "mute_until"
        const val KEY_DECOY = "decoy"
        const val KEY_FILE_DECOY = "file_decoy"
        const val KEY_SEND_ENTER = "send_on_enter"
        const val KEY_BETA = "beta_mode"
        const val KEY_MONO = "mono_contrast"
        const val KEY_BLOCK_UNTIL = "block_until"
        const val KEY_DRAFTS = "drafts"
        const val KEY_TIMERS = "disappear_timers"
        const val KEY_PINMSG = "pinned_messages"
    }
}
