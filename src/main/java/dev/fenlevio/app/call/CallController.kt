package dev.fenlevio.app.call

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.util.Log
import io.livekit.android.room.Room
import io.livekit.android.room.track.VideoTrack
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Owns an active call's LiveKit media + state, driven by WS signalling.
 *
 * WS protocol:
 *  outgoing: call_invite{user_id,chat_id} · call_accept{call_id,target_user_id}
 *            call_reject{call_id,target_user_id} · call_end{call_id,target_user_id}
 *            group_call{chat_id,started_at,action}
 *  incoming: call_invited{call_id} · incoming_call{call_id,from,from_name,chat_id,is_group}
 *            call_accept · call_reject · call_end
 */
class CallController(
    private val context: Context,
    internal val send: (JSONObject) -> Boolean,
    private val myUserId: () -> String,
) {
    /**
     * Main dispatcher keeps state updates and LiveKit callbacks on one thread. SupervisorJob keeps
     * one failed child, like the watchdog or heartbeat, from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val callApi = CallApi()
    private val TAG = "fenlevio.call"

    private val _state = MutableStateFlow(CallUiState())
    val state: StateFlow<CallUiState> = _state

    private val _participants = MutableStateFlow<List<LkParticipant>>(emptyList())
    val participants: StateFlow<List<LkParticipant>> = _participants

    private val _screenTrack = MutableStateFlow<VideoTrack?>(null)
    val screenTrack: StateFlow<VideoTrack?> = _screenTrack

    internal var liveKit: LiveKitMedia? = null
    /** Bumped by each endCall, so a join or watchdog of a call that has ended leaves the next one alone. */
    private var callGen = 0
    val room: Room? get() = liveKit?.activeRoom
    private val audioManager =
        context.applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    /** Set by the UI so the controller can launch the screen-capture system prompt. */
    var screenCaptureRequester: (((Intent?) -> Unit) -> Unit)? = null

    private fun update(block: (CallUiState) -> CallUiState) {
        _state.value = block(_state.value)
    }

    // ───── outgoing ─────

    fun startCall(peerUserId: String, peerName: String, chatId: String, isGroup: Boolean = false) {
        Log.d(TAG, "startCall peer=$peerUserId name=$peerName chat=$chatId group=$isGroup phase=${_state.value.phase}")
        // Any non-idle phase blocks a new call, including the short ENDED window.
        if (_state.value.phase != CallPhase.IDLE) return
        update { it.copy(phase = CallPhase.OUTGOING, callId = "", peerUserId = peerUserId, peerName = peerName,
            chatId = chatId, title = peerName, isGroup = isGroup, ringing = false) }
        if (isGroup) {
            // Group: no invite/accept ringing — just join the shared LiveKit room.
            update { it.copy(phase = CallPhase.CONNECTING) }
            CallService.update(context)
            joinRoom(chatId)
        } else {
            send(JSONObject().put("type", "call_invite").put("user_id", peerUserId).put("chat_id", chatId))
        }
    }

    // ───── incoming ─────

    fun accept() {
        val s = _state.value
        if (s.phase != CallPhase.INCOMING) return
        CallNotifications.cancel(context)
        update { it.copy(phase = CallPhase.CONNECTING) }
        CallService.update(context)
        send(JSONObject().put("type", "call_accept")
            .put("call_id", s.callId).put("target_user_id", s.peerUserId))
        joinRoom(s.chatId)
    }

    /**
     * No phase check here, so call_reject is sent from any phase, with whatever callId and peer
     * the state holds.
     */
    fun decline() {
        val s = _state.value
        send(JSONObject().put("type", "call_reject")
            .put("call_id", s.callId).put("target_user_id", s.peerUserId))
        endCall()
    }

    fun hangup() {
        val s = _state.value
        // callId stays blank until call_invited arrives, so an early hangup still signals the peer
        // when peerUserId is known.
        if (s.callId.isNotBlank() || s.peerUserId.isNotBlank()) {
            send(JSONObject().put("type", "call_end")
                .put("call_id", s.callId).put("target_user_id", s.peerUserId))
        }
        endCall()
    }

    // ───── in-call controls ─────

    fun toggleMute() {
        // The UI state flips at once. The mic is set to the opposite of the new muted flag on the
        // main scope.
        val muted = !_state.value.muted
        update { it.copy(muted = muted) }
        scope.launch { liveKit?.setMicEnabled(!muted) }
    }

    fun setSpeaker(on: Boolean) {
        audioManager.isSpeakerphoneOn = on
        update { it.copy(speakerOn = on) }
    }

    fun minimize() = update { it.copy(minimized = true) }
    fun maximize() = update { it.copy(minimized = false) }

    /** Toggle screen share. Accepting the system prompt starts capture + a native FGS. */
    fun toggleScreenShare() {
        if (_state.value.screenSharing) {
            // The flag is cleared before capture stops, so the UI does not keep showing sharing
            // while the stop runs.
            update { it.copy(screenSharing = false) }
            scope.launch { liveKit?.setScreenShare(false, null) }
            ScreenShareService.stop(context)
            return
        }
        val requester = screenCaptureRequester ?: return
        requester { permIntent ->
            if (permIntent == null) return@requester      // user declined the screen-capture dialog
            ScreenShareService.start(context)
            update { it.copy(screenSharing = true) }
            scope.launch { liveKit?.setScreenShare(true, permIntent) }
        }
    }

    // ───── WS signalling dispatch ─────

    fun onEvent(ev: JSONObject) {
        val t = ev.optString("type")
        if (t.startsWith("call_") || t == "incoming_call") Log.d(TAG, "WS event: $ev")
        when (t) {
            "incoming_call" -> {
                // An incoming call is dropped while any call is in progress or still shown as
                // ended.
                if (_state.value.phase != CallPhase.IDLE) return
                update {
                    it.copy(phase = CallPhase.INCOMING,
                        callId = ev.optString("call_id"),
                        peerUserId = ev.optString("from"),
                        peerName = ev.optString("from_name").ifBlank { "Входящий звонок" },
                        chatId = ev.optString("chat_id"),
                        title = ev.optString("from_name").ifBlank { "Входящий звонок" },
                        isGroup = ev.optBoolean("is_group", false),
                        ringing = true)
                }
                CallNotifications.showIncoming(context, _state.value.peerName)
            }
            "call_invited" -> {
                if (_state.value.phase == CallPhase.OUTGOING) {
                    update { it.copy(callId = ev.optString("call_id")) }
                }
            }
            "call_accept" -> {
                if (_state.value.phase == CallPhase.OUTGOING) {
                    update { it.copy(phase = CallPhase.CONNECTING) }
                    CallService.update(context)
                    joinRoom(_state.value.chatId)
                }
            }
            "call_reject", "call_end" -> {
                val s = _state.value
                // Peer signalling only ends an active 1-to-1 call.
                if (s.phase == CallPhase.IDLE || s.phase == CallPhase.ENDED || s.isGroup) {
                    Log.d(TAG, "ignore ${ev.optString("type")} in phase=${s.phase} group=${s.isGroup}")
                    return
                }
                // "Звонок завершён" is used once media was connected. Before that, a reject and an
                // end get different notes.
                val note =
                    if (s.phase == CallPhase.CONNECTED) "Звонок завершён"
                    else if (ev.optString("type") == "call_reject") "Вызов отклонён"
                    else "Вызов не удался"
                Log.d(TAG, "peer ${ev.optString("type")} → end ('$note')")
                endCall(note)
            }
        }
    }

    // ───── LiveKit ─────

    private fun joinRoom(roomId: String) {
        // A blank room id ends the call with no note, so the state goes straight back to idle.
        if (roomId.isBlank()) { endCall(); return }
        startAudioSession()
        val gen = callGen
        scope.launch {
            try {
                val (url, token) = callApi.liveKitToken(roomId, myUserId())
                // Hung up while the token was on its way: no room is joined.
                if (gen != callGen) return@launch
                val lk = LiveKitMedia(context, scope)
                // The state callback is registered before connect, so the first state changes of
                // this room are not missed.
                lk.onState = { st ->
                    Log.d(TAG, "livekit state=$st phase=${_state.value.phase}")
                    update { it.copy(connectionState = st) }
                    // Only the CONNECTING → CONNECTED step stamps connectedAtMs. A later
                    // "connected" report, such as after a reconnect, keeps the original start
                    // time.
                    if (st == "connected" && _state.value.phase == CallPhase.CONNECTING) {
                        update { it.copy(phase = CallPhase.CONNECTED, connectedAtMs = System.currentTimeMillis()) }
                        CallService.update(context)
                    }
                    // When LiveKit drops during an active call, end our side too.
                    if (st == "disconnected" &&
                        _state.value.phase != CallPhase.IDLE &&
                        _state.value.phase != CallPhase.ENDED) {
                        Log.d(TAG, "livekit disconnected → end call")
                        endCall("Связь потеряна")
                    }
                }
                liveKit = lk
                // Reset for each join, so a peer seen in an earlier call cannot trigger the
                // "everyone left" ending of this one.
                sawRemote = false
                // Group presence heartbeat (WS) every 5s while the group call is active.
                if (_state.value.isGroup) {
                    scope.launch {
                        // The loop stops by itself once the call goes IDLE or ENDED, since endCall
                        // moves the phase there. Until connectedAtMs is stamped, each ping sends
                        // the current time as started_at.
                        while (_state.value.isGroup &&
                            _state.value.phase != CallPhase.IDLE &&
                            _state.value.phase != CallPhase.ENDED) {
                            val st = _state.value
                            val started = if (st.connectedAtMs > 0) st.connectedAtMs
                                          else System.currentTimeMillis()
                            send(JSONObject()
                                .put("type", "group_call")
                                .put("chat_id", st.chatId)
                                .put("started_at", started)
                                .put("action", "ping"))
                            delay(5_000)
                        }
                    }
                }
                // Watchdog: a connected 1-to-1 call where nobody else joined the media room
                // within 35s is ended.
                scope.launch {
                    delay(35_000)
                    // This check runs once, 35 s after the join starts. A call still CONNECTING at
                    // that moment is not ended here. It only ends this join's call, if it is a
                    // CONNECTED 1-to-1 call that never saw a remote participant.
                    if (gen == callGen && !_state.value.isGroup && _state.value.phase == CallPhase.CONNECTED && !sawRemote) {
                        Log.d(TAG, "no peer joined media in 35s → end")
                        endCall("Связь не установлена")
                    }
                }
                scope.launch { lk.screenTrack.collect { _screenTrack.value = it } }
                scope.launch {
                    lk.participants.collect { list ->
                        _participants.value = list
                        val remote = list.count { !it.isLocal }
                        Log.d(TAG, "participants: remote=$remote names=${list.map { it.name }}")
                        val phase = _state.value.phase
                        if (phase == CallPhase.CONNECTED) {
                            if (remote > 0) {
                                sawRemote = true
                            } else if (sawRemote) {
                                Log.d(TAG, "everyone left LiveKit room → end")
                                endCall("Звонок завершён")
                            }
                        }
                    }
                }
                lk.connect(url, token)
                // Hung up while connecting: endCall has already let go of this room.
                if (gen != callGen) lk.disconnect()
            } catch (e: Exception) {
                Log.e(TAG, "joinRoom failed", e)
                if (gen == callGen) endCall("Вызов не удался")
            }
        }
    }

    /**
     * Whether a remote participant has been seen in the media room during this call. The call
     * ends on "everyone left" only *after* a remote peer was seen and then left.
     */
    private var sawRemote = false

    private fun startAudioSession() {
        // MODE_IN_COMMUNICATION → routes to earpiece by default for a voice call.
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        audioManager.isSpeakerphoneOn = false
    }
    private fun stopAudioSession() {
        audioManager.mode = AudioManager.MODE_NORMAL
        audioManager.isSpeakerphoneOn = false
    }

    internal fun endCall(note: String = "") {
        Log.d(TAG, "endCall note='$note' phase=${_state.value.phase}")
        callGen++
        liveKit?.disconnect(); liveKit = null
        _participants.value = emptyList()
        _screenTrack.value = null
        ScreenShareService.stop(context)
        stopAudioSession()
        CallNotifications.cancel(context)
        CallService.stop(context)
        // A blank note skips the ended screen and resets straight to idle.
        if (note.isBlank()) update { CallUiState() }
        else {
            update { CallUiState(phase = CallPhase.ENDED, peerName = _state.value.peerName,
                title = _state.value.title, note = note) }
            // The ended screen stays for 1.6 s and then resets to idle, but only if nothing has
            // moved the phase since. A call started or received in that window is left untouched.
            scope.launch {
                delay(1600)
                if (_state.value.phase == CallPhase.ENDED) update { CallUiState() }
            }
        }
    }
}
