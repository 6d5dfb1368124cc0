/*
 * Picks a filled Material vector for each in-call control value and draws it as a tinted square
 * icon whose side is the given number of dp.
 */
package dev.fenlevio.app.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Dialpad
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.ScreenShare
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** Maps an in-call control icon to a Material vector glyph. */
@Composable
fun DialerGlyph(
    icon: DialerIcon,
    tint: Color,
    size: Int,
    modifier: Modifier = Modifier,
) {
    // Because this when is used as an expression, it must cover every DialerIcon case, so any new
    // case needs a branch here before the code compiles.
    val glyph =
        when (icon) {
            DialerIcon.Mic -> Icons.Filled.Mic
            DialerIcon.MicOff -> Icons.Filled.MicOff
            DialerIcon.Volume -> Icons.Filled.VolumeUp
            DialerIcon.Users -> Icons.Filled.Groups
            DialerIcon.PhoneDown -> Icons.Filled.CallEnd
            DialerIcon.Share -> Icons.Filled.ScreenShare
            DialerIcon.Keypad -> Icons.Filled.Dialpad
        }
    // contentDescription is null, so the glyph itself gives screen readers no label; the single
    // size value sets both width and height, so 24 yields a 24.dp square.
    Icon(
        imageVector = glyph,
        contentDescription = null,
        modifier = modifier.size(size.dp),
        tint = tint,
    )
}
