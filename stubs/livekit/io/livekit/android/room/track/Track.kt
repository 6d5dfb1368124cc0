// Stand-in for the LiveKit Android SDK, whose media needs native WebRTC that the JVM cannot load.
// It holds only the members that call/LiveKitMedia.kt uses and carries no audio or video: a Room
// joins a room list kept by the stub server (stubs/server) over a WebSocket, so the other side of a
// call is a real second joiner.
package io.livekit.android.room.track

abstract class Track(val name: String) {
    enum class Source { CAMERA, MICROPHONE, SCREEN_SHARE, UNKNOWN }
}

open class VideoTrack(name: String) : Track(name)

/** A published track: [track] is null when nothing is subscribed (as for the mic here). */
open class TrackPublication(val source: Track.Source, val track: Track?, val muted: Boolean)
