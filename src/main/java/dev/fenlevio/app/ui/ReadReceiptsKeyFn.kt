package dev.fenlevio.app.ui

private class ReadReceiptsKeyFn(
  private val key: (Any?) -> Any,
  private val items: List<dev.fenlevio.app.data.Member>,
) : (Int) -> Any {
  /**
   * index must lie within items, or the lookup throws IndexOutOfBoundsException.
   */
  override fun invoke(index: Int): Any = key(items[index])
}
