// Stand-in for the LiveKit Android SDK, whose media needs native WebRTC that the JVM cannot load.
// It holds only the members that call/LiveKitMedia.kt uses and carries no audio or video: a Room
// joins a room list kept by the stub server (stubs/server) over a WebSocket, so the other side of a
// call is a real second joiner.
package io.livekit.android.room.participant

import android.content.Intent
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication
import io.livekit.android.room.track.VideoTrack

open class Participant(identity: Identity?, name: String?) {
    @JvmInline value class Identity(val value: String)

    var identity: Identity? = identity
        internal set
    var name: String? = name
        internal set

    /** No audio flows through the stand-in, so nobody is ever heard speaking. */
    val isSpeaking: Boolean get() = false

    @Volatile var trackPublications: Map<String, TrackPublication> = emptyMap()
        internal set

    fun getTrackPublication(source: Track.Source): TrackPublication? = trackPublications[source.name]
}

class RemoteParticipant(identity: Identity, name: String?) : Participant(identity, name)

class LocalParticipant : Participant(null, null) {
    suspend fun setMicrophoneEnabled(enabled: Boolean) {
        trackPublications = trackPublications + (Track.Source.MICROPHONE.name to TrackPublication(Track.Source.MICROPHONE, null, !enabled))
    }

    /** The capture permission result is taken but no frames are captured. */
    suspend fun setScreenShareEnabled(enabled: Boolean, mediaProjectionPermissionResultData: Intent? = null) {
        val key = Track.Source.SCREEN_SHARE.name
        trackPublications = if (enabled) trackPublications + (key to TrackPublication(Track.Source.SCREEN_SHARE, VideoTrack("screen"), false))
                            else trackPublications - key
    }
}
