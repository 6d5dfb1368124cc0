/*
 * Draws a receipt section header from a fixed label and the size of the read list.
 */
package dev.fenlevio.app.ui

internal class ReadReceiptsReadHeader(
  private val read: List<dev.fenlevio.app.data.Member>,
) {
  @androidx.compose.runtime.Composable
  fun invoke(scope: androidx.compose.foundation.lazy.LazyItemScope) = dev.fenlevio.app.ui.ReceiptHeader(
    "✓✓ Прочитали",
    read.size,
  )
}
