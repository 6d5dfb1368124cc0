/*
 * Renders one ReceiptRow for the member at index; an index outside items throws
 * IndexOutOfBoundsException.
 */
package dev.fenlevio.app.ui

internal class ReadReceiptsSecondItemContent(
  private val items: List<dev.fenlevio.app.data.Member>,
) {
  @androidx.compose.runtime.Composable
  fun invoke(
    scope: androidx.compose.foundation.lazy.LazyItemScope,
    index: Int,
  ) {
    val m = items[index]
    dev.fenlevio.app.ui.ReceiptRow(m)
  }
}
