// Stand-in for the LiveKit Android SDK, whose media needs native WebRTC that the JVM cannot load.
// It holds only the members that call/LiveKitMedia.kt uses and carries no audio or video: a Room
// joins a room list kept by the stub server (stubs/server) over a WebSocket, so the other side of a
// call is a real second joiner.
package io.livekit.android

import android.content.Context
import io.livekit.android.room.Room

object LiveKit {
    fun create(appContext: Context): Room = Room(appContext)
}
