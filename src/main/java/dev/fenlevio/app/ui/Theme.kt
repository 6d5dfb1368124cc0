package dev.fenlevio.app.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

private val LightPalette = FenlevioPalette(
    bg = Color(0xFFFFFFFF),
    surface = Color(0xFFFFFFFF),
    card = Color(0xFFF0F0F2),
    line = Color(0xFFECECEC),
    ink = Color(0xFF0A0A0A),
    muted = Color(0xFF9A9AA0),
    accent = Color(0xFFE9475A),
    badgeRed = Color(0xFFFF0000),
    lime = Color(0xFF34C759),
    incomingBubble = Color(0xFF1B1B1D),
    outgoingBubble = Color(0xFFE9475A),
    dark = false,
)

/**
 * Accent and outgoing bubble match the light palette; only neutrals, badge red and lime shift for
 * dark.
 */
private val DarkPalette = FenlevioPalette(
    bg = Color(0xFF0E0E10),
    surface = Color(0xFF161618),
    card = Color(0xFF232327),
    line = Color(0xFF2A2A2E),
    ink = Color(0xFFF2F2F4),
    muted = Color(0xFF8A8A90),
    accent = Color(0xFFE9475A),
    badgeRed = Color(0xFFFF453A),
    lime = Color(0xFF32D74B),
    incomingBubble = Color(0xFF262629),
    outgoingBubble = Color(0xFFE9475A),
    dark = true,
)

/** Black-and-white palette. */
private val MonoPalette = FenlevioPalette(
    bg = Color(0xFFFFFFFF),
    surface = Color(0xFFFFFFFF),
    card = Color(0xFFECECEC),
    line = Color(0xFF000000),
    ink = Color(0xFF000000),
    muted = Color(0xFF565656),
    accent = Color(0xFF000000),
    badgeRed = Color(0xFF000000),
    lime = Color(0xFF000000),
    incomingBubble = Color(0xFFFFFFFF),
    outgoingBubble = Color(0xFF000000),
    onIncoming = Color(0xFF000000),
    onOutgoing = Color(0xFFFFFFFF),
    dark = false,
    mono = true,
)

/**
 * Composables read outside FenlevioTheme fall back to the light palette. A static local recomposes
 * the whole subtree when the palette changes.
 */
val LocalFenlevioPalette = staticCompositionLocalOf { LightPalette }

/** On-colour for the message bubbles; defaults to white. */
val LocalOnBubble = staticCompositionLocalOf { Color.White }

val Bg: Color @Composable get() = LocalFenlevioPalette.current.bg
val Surface: Color @Composable get() = LocalFenlevioPalette.current.surface
val Card: Color @Composable get() = LocalFenlevioPalette.current.card
val Line: Color @Composable get() = LocalFenlevioPalette.current.line
val Ink: Color @Composable get() = LocalFenlevioPalette.current.ink
val Muted: Color @Composable get() = LocalFenlevioPalette.current.muted
val Accent: Color @Composable get() = LocalFenlevioPalette.current.accent
val BadgeRed: Color @Composable get() = LocalFenlevioPalette.current.badgeRed
/** Lime accent. */
val Lime: Color @Composable get() = LocalFenlevioPalette.current.lime
/** Incoming-bubble fill. */
val IncomingBubble: Color @Composable get() = LocalFenlevioPalette.current.incomingBubble
/** Outgoing-bubble fill. */
val OutgoingBubble: Color @Composable get() = LocalFenlevioPalette.current.outgoingBubble
/** Text colour to use on top of an incoming / outgoing bubble. */
val OnIncoming: Color @Composable get() = LocalFenlevioPalette.current.onIncoming
/**
 * Only MonoPalette sets onIncoming and onOutgoing; the light and dark palettes take FenlevioPalette's
 * defaults.
 */
val OnOutgoing: Color @Composable get() = LocalFenlevioPalette.current.onOutgoing

/** Default on-colour for the message bubbles, provided through [LocalOnBubble]. */
val OnBubble: Color @Composable get() = LocalOnBubble.current

/** True for the monochrome palette. */
val IsMono: Boolean @Composable get() = LocalFenlevioPalette.current.mono

/** Success colour: the palette's lime. */
val Ok: Color @Composable get() = LocalFenlevioPalette.current.lime
/** Danger colour: the palette's accent. */
val Danger: Color @Composable get() = LocalFenlevioPalette.current.accent

// Lower-case names of the same palette colours, as most screens read them. Each needs its own JVM
// getter name, since getBg() and the like are already taken by the capitalised ones above.
val bg: Color @Composable @JvmName("bgColor") get() = LocalFenlevioPalette.current.bg
val surface: Color @Composable @JvmName("surfaceColor") get() = LocalFenlevioPalette.current.surface
val card: Color @Composable @JvmName("cardColor") get() = LocalFenlevioPalette.current.card
val ink: Color @Composable @JvmName("inkColor") get() = LocalFenlevioPalette.current.ink
val muted: Color @Composable @JvmName("mutedColor") get() = LocalFenlevioPalette.current.muted
val accent: Color @Composable @JvmName("accentColor") get() = LocalFenlevioPalette.current.accent
val badgeRed: Color @Composable @JvmName("badgeRedColor") get() = LocalFenlevioPalette.current.badgeRed
val incomingBubble: Color @Composable @JvmName("incomingBubbleColor") get() = LocalFenlevioPalette.current.incomingBubble
/** True for the dark palette. */
val dark: Boolean @Composable get() = LocalFenlevioPalette.current.dark

@Composable
fun FenlevioTheme(mono: Boolean = false, content: @Composable () -> Unit) {
    // Mono wins over the system setting, so the monochrome palette stays light even when the
    // device is in dark mode.
    val palette = if (mono) MonoPalette else if (isSystemInDarkTheme()) DarkPalette else LightPalette
    // The scheme follows palette.dark rather than the system flag, so mono (dark = false) gets the
    // light scheme.
    val mscheme = if (palette.dark) {
        darkColorScheme(
            primary = palette.ink,
            onPrimary = palette.bg,
            secondary = palette.accent,
            background = palette.bg,
            onBackground = palette.ink,
            surface = palette.surface,
            onSurface = palette.ink,
            error = palette.accent,
        )
    } else {
        // Material's error is the palette accent, so Danger and error colours match. In the light
        // palette, surface and bg are the same white.
        lightColorScheme(
            primary = palette.ink,
            onPrimary = palette.surface,
            secondary = palette.accent,
            background = palette.bg,
            onBackground = palette.ink,
            surface = palette.surface,
            onSurface = palette.ink,
            error = palette.accent,
        )
    }
    // Only the palette is provided here; LocalOnBubble is not, so OnBubble keeps its white default
    // unless a caller provides it.
    CompositionLocalProvider(LocalFenlevioPalette provides palette) {
        MaterialTheme(colorScheme = mscheme, content = content)
    }
}
