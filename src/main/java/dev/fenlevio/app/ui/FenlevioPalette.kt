package dev.fenlevio.app.ui

import androidx.compose.ui.graphics.Color

/**
 * Colour palette for the app's UI chrome.
 */
data class FenlevioPalette(
    val bg: Color,
    val surface: Color,
    val card: Color,
    val line: Color,
    val ink: Color,
    val muted: Color,
    val accent: Color,
    val badgeRed: Color,
    val lime: Color,
    /** Bubble colour for incoming messages. */
    val incomingBubble: Color,
    /** Bubble colour for outgoing messages. */
    val outgoingBubble: Color,

    /** Foreground colour used on top of [incomingBubble]. */
    val onIncoming: Color = Color.White,

    /** Foreground on top of [outgoingBubble]. */
    val onOutgoing: Color = Color.White,

    /** True for the dark variants. */
    val dark: Boolean,
    /** True for the monospace variants. */
    val mono: Boolean = false,
)
