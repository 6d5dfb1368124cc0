package dev.fenlevio.app.ui

private class UserProfileKeyFn(
  private val key: (Any?) -> Any,
  private val items: List<dev.fenlevio.app.data.ChatSummary>,
) : (Int) -> Any {
  /**
   * index must be a valid index into items, or the lookup throws IndexOutOfBoundsException.
   */
  override fun invoke(index: Int): Any = key(items[index])
}
