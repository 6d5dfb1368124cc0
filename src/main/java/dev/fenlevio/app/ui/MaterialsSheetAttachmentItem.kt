/*
 * Renders one parsed attachment from a list as a full-width rounded bubble that holds voice
 * playback content, for use as the item content of a lazy list. It reads the attachment's url and
 * dur and hands them, with the shared AudioPlayback, to VoiceContent.
 */
package dev.fenlevio.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import dev.fenlevio.app.data.Attachment
import dev.fenlevio.app.voice.AudioPlayback

internal class MaterialsSheetAttachmentItem(
    private val items: List<Attachment.Parsed>,
    private val audio: AudioPlayback,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // The index must be within items, or the lookup throws.
        val parsed = items[i]

        // The clip comes before the background, so the fill follows the 14dp rounded corners. The
        // padding comes last, so it insets the content inside the bubble.
        Box(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(incomingBubble)
                .padding(horizontal = 12.dp, vertical = 9.dp),
        ) { VoiceContent(parsed.url, parsed.url, parsed.dur, audio) }
    }
}
