package dev.fenlevio.app.ui

/**
 * Closes the profile sheet, then delegates to the navigation callback for
 * [chat].
 */
internal class OpenDirectChatAction(
  private val onDismiss: () -> Unit,
  private val onOpenDirect: (String) -> Unit,
  private val chat: dev.fenlevio.app.data.ChatSummary,
) : () -> Unit {
  override fun invoke() {
    dismissAndOpen()
  }

  fun dismissAndOpen() {
    // onDismiss always runs first; onOpenDirect gets chat.id only after the sheet-closing callback
    // returns.
    onDismiss()

    onOpenDirect(chat.id)
  }
}
