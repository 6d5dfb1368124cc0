/*
 * Draws round avatars and a full-screen avatar viewer. FenlevioAvatar stacks a remote image over a
 * text initial, so the initial stays visible until an image loads over it, and it takes its
 * colours from senderColor when a sender key is given. AvatarViewer shows one image on black and
 * closes on a tap or on Back.
 */
package dev.fenlevio.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import dev.fenlevio.app.data.Attachment

/** A round avatar showing an image when one is set, else the display-name initial. */
@Composable
fun FenlevioAvatar(name: String, imageUrl: String?, size: Dp, senderName: String? = null) {
    // With a sender key, the text uses that sender's colour and the circle uses the same hue at
    // 20% alpha; without one, the text uses ink and the circle uses card.
    val fg = senderName?.let { senderColor(it) } ?: ink
    val bg = senderName?.let { senderColor(it).copy(alpha = 0.2f) } ?: card
    // An empty or all-space name gives an empty initial here, which the Text below replaces with
    // "?".
    val initial = name.trim().take(1).uppercase()
    Box(
        Modifier.size(size).clip(CircleShape).background(bg),
        contentAlignment = Alignment.Center,
    ) {
        // The font size scales with the circle, so a 40 dp avatar gets 16.8 sp text. This Text is
        // drawn first, so a loaded image covers it.
        Text(
            text = initial.ifBlank { "?" },
            color = fg,
            fontSize = (size.value * 0.42f).sp,
            fontWeight = FontWeight.SemiBold,
        )
        // The literal string "null" is treated as no image, like null or blank.
        if (!imageUrl.isNullOrBlank() && imageUrl != "null") {
            AsyncImage(
                model = Attachment.absoluteUrl(imageUrl),
                contentDescription = null,
                modifier = Modifier.fillMaxSize().clip(CircleShape),
                contentScale = ContentScale.Crop,
            )
        }
    }
}

/** Постоянный цвет отправителя: один из восьми по хэшу его id или имени. */
fun senderColor(key: String): Color = senderColors[Math.floorMod(key.hashCode(), senderColors.size)]

/**
 * floorMod keeps the index in 0..7 even for a negative hashCode; for example, -3 maps to 5. The
 * same key therefore always picks the same colour.
 */
private val senderColors = listOf(
    Color(0xFFE9475A), Color(0xFF2F80ED), Color(0xFF27AE60), Color(0xFFF2994A),
    Color(0xFF9B51E0), Color(0xFF00A3A3), Color(0xFFD4A000), Color(0xFF8D6E63),
)

/** Просмотр аватара во весь экран; нажатие или «Назад» закрывает. */
@Composable
internal fun AvatarViewer(url: String, onClose: () -> Unit) {
    // Back calls the same onClose as a tap, so both ways close the viewer.
    BackHandler(onBack = onClose)
    Box(Modifier.fillMaxSize().background(Color.Black).clickable(onClick = onClose), contentAlignment = Alignment.Center) {
        AsyncImage(model = Attachment.absoluteUrl(url), contentDescription = null, modifier = Modifier.fillMaxWidth(), contentScale = ContentScale.FillWidth)
    }
}
