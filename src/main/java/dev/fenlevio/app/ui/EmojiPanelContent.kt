/*
 * Builds an emoji panel whose picks replace the selected text in the shared input state and put
 * the caret after the emoji.
 */
package dev.fenlevio.app.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

/** Emoji picker panel: inserts the picked emoji in place of the current selection. */
internal class EmojiPanelContent(
    private val input: MutableState<TextFieldValue>,
) {
    @Composable
    fun Content(scope: AnimatedVisibilityScope) {
        // Remembered so the callback keeps one identity across recompositions; it reads
        // input.value at pick time, so it sees the latest text.
        val onEmoji = remember<(String) -> Unit> {
            { e ->
                input.value.let { v ->
                    val sel = v.selection
                    // Example: text "ab" with the caret at 1 and a two-char emoji gives the emoji
                    // between a and b and the caret at 3.
                    input.value = v.copy(
                        text = v.text.replaceRange(sel.start, sel.end, e),
                        selection = TextRange(sel.start + e.length),
                    )
                }
            }
        }
        EmojiPad(onEmoji)
    }
}
