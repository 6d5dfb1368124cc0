/*
 * Turns a one-argument pick callback into a click handler bound to one emoji.
 */
package dev.fenlevio.app.ui

internal class EmojiPickAction(
    private val onPick: (String) -> Unit,
    private val emoji: String,
) : () -> Unit {
    override fun invoke() = onPick(emoji)
}
