/*
 * Holds one immutable snapshot of a call screen; with all defaults, CallUiState() describes an
 * idle call with empty identifiers.
 */
package dev.fenlevio.app.call

/**
 * As defaults, connectedAtMs is 0 and connectionState is "connected", even while phase is IDLE.
 */
data class CallUiState(
    val phase: CallPhase = CallPhase.IDLE,
    val callId: String = "",
    val peerUserId: String = "",
    val peerName: String = "",
    val chatId: String = "",
    val title: String = "",
    val isGroup: Boolean = false,
    val muted: Boolean = false,
    val speakerOn: Boolean = false,
    val screenSharing: Boolean = false,
    val connectedAtMs: Long = 0L,
    val ringing: Boolean = false,
    val connectionState: String = "connected",
    val minimized: Boolean = false,
    val note: String = "",
)
