/*
 * Draws a receipt section header from a fixed label and the size of the delivered list.
 */
package dev.fenlevio.app.ui

internal class ReadReceiptsDeliveredHeader(
  private val delivered: List<dev.fenlevio.app.data.Member>,
) {
  @androidx.compose.runtime.Composable
  fun invoke(scope: androidx.compose.foundation.lazy.LazyItemScope) = dev.fenlevio.app.ui.ReceiptHeader(
    "✓ Доставлено",
    delivered.size,
  )
}
