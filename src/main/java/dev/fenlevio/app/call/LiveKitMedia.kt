/*
 * Wraps one LiveKit room session. connect creates the room, launches a coroutine that collects
 * room events, joins with the URL and token, then turns the microphone on. Every event, every
 * control call and connect itself end in refresh, which rebuilds the participant list (local
 * first, then remotes) and picks a remote screen-share video track into two StateFlows the UI
 * observes. Call connect before the controls: with no room they change nothing, and disconnect
 * cancels the collector, tears the room down and clears both flows.
 */
package dev.fenlevio.app.call

import android.content.Context
import android.content.Intent
import io.livekit.android.LiveKit
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoTrack
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch

/**
 * Connects to a LiveKit room using a per-call token. The mic is published
 * on connect and screen-share on request; remote media and events drive
 * the UI via [participants] / [screenTrack].
 */
class LiveKitMedia(
    private val context: Context,
    private val scope: CoroutineScope,
) {
    /**
     * Set in connect and cleared in disconnect; while it is null, refresh returns early and leaves
     * both flows as they were.
     */
    private var room: Room? = null
    private var eventsJob: Job? = null

    /**
     * Receives the status strings used below; "connected" can arrive twice, once from the
     * Connected event and once after connect finishes.
     */
    var onState: (String) -> Unit = {}

    private val _participants = MutableStateFlow<List<LkParticipant>>(emptyList())
    val participants: StateFlow<List<LkParticipant>> = _participants

    private val _screenTrack = MutableStateFlow<VideoTrack?>(null)
    val screenTrack: StateFlow<VideoTrack?> = _screenTrack

    /** The underlying LiveKit Room (null until connect()). */
    val activeRoom: Room? get() = room

    suspend fun connect(url: String, token: String) {
        onState("connecting")
        val r = LiveKit.create(context.applicationContext)
        room = r

        // Subscribe to room / participant events and re-derive state.
        eventsJob = scope.launch {
            r.events.events.collect { evt ->
                when (evt) {
                    is RoomEvent.Connected -> onState("connected")
                    is RoomEvent.Reconnecting -> onState("reconnecting")
                    is RoomEvent.Reconnected -> onState("reconnected")
                    is RoomEvent.Disconnected -> onState("disconnected")
                    else -> Unit
                }
                // Runs for every event type, including those mapped to Unit, so speaking, mute and
                // track changes are re-read each time.
                refresh()
            }
        }

        r.connect(url, token)
        // Publish mic by default.
        r.localParticipant.setMicrophoneEnabled(true)
        onState("connected")
        refresh()
    }

    private fun refresh() {
        val r = room ?: return
        val all = mutableListOf<LkParticipant>()
        all += r.localParticipant.snapshot(isLocal = true)
        for (remote in r.remoteParticipants.values) {
            all += remote.snapshot(isLocal = false)
        }
        _participants.value = all

        // Find the first remote screen-share video track.
        var display: VideoTrack? = null
        for (remote in r.remoteParticipants.values) {
            // A remote with no screen-share publication, or whose track is null or not a
            // VideoTrack, is skipped; the first match in map iteration order wins, and none yields
            // null.
            val pub = remote.getTrackPublication(Track.Source.SCREEN_SHARE) ?: continue
            display = pub.track as? VideoTrack ?: continue
            break
        }
        _screenTrack.value = display
    }

    private fun Participant.snapshot(isLocal: Boolean): LkParticipant {
        // With no microphone publication the participant counts as mic on; with no screen-share
        // publication, as not sharing. A mic publication with muted=true gives micOn=false.
        val isMicEnabled = getTrackPublication(Track.Source.MICROPHONE)?.muted?.not() ?: true
        val isScreenEnabled = getTrackPublication(Track.Source.SCREEN_SHARE)?.muted?.not() ?: false
        return LkParticipant(
            identity = identity?.value ?: "",
            name = name?.takeIf { it.isNotBlank() } ?: identity?.value ?: "",
            isLocal = isLocal,
            speaking = isSpeaking,
            micOn = isMicEnabled,
            sharingScreen = isScreenEnabled,
        )
    }

    // ------- Controls -------

    suspend fun setMicEnabled(enabled: Boolean) {
        room?.localParticipant?.setMicrophoneEnabled(enabled)
        refresh()
    }

    /** Publish or unpublish the screen-share track, using the given
     *  MediaProjection result Intent when publishing. */
    suspend fun setScreenShare(enabled: Boolean, mediaProjectionData: Intent?) {
        val lp = room?.localParticipant
        if (lp == null) {
            android.util.Log.w("fenlevio.call",
                "setScreenShare($enabled) but no localParticipant")
            return
        }
        try {
            // enabled=true with null projection data falls to the else branch and turns sharing
            // off.
            if (enabled && mediaProjectionData != null) {
                android.util.Log.d("fenlevio.call", "publishing screen-share track")
                lp.setScreenShareEnabled(true, mediaProjectionData)
                android.util.Log.d("fenlevio.call",
                    "screen-share published; tracks=${lp.trackPublications.size}")
            } else {
                android.util.Log.d("fenlevio.call",
                    "stopping screen-share (enabled=$enabled, data=${mediaProjectionData != null})")
                lp.setScreenShareEnabled(false)
            }
        } catch (e: Exception) {
            // Failures are only logged, not rethrown; refresh still runs so the flows show
            // whatever state the room ended in.
            android.util.Log.e("fenlevio.call", "setScreenShare failed", e)
        }
        refresh()
    }

    fun disconnect() {
        // The collector is cancelled before teardown, and errors from disconnect or release are
        // swallowed so the fields and flows are always reset.
        eventsJob?.cancel(); eventsJob = null
        try { room?.disconnect() } catch (_: Exception) {}
        try { room?.release() } catch (_: Exception) {}
        room = null
        _participants.value = emptyList()
        _screenTrack.value = null
    }
}
