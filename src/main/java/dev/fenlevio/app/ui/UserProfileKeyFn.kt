package dev.fenlevio.app.ui

private class UserProfileKeyFn(
  private val key: (Any?) -> Any,
  private val items: List<dev.fenlevio.app.data.ChatSummary>,
) : (Int) -> Any {
  /**
   * p1 must be a valid index into items, or the lookup throws IndexOutOfBoundsException.
   */
  override fun invoke(p1: Int): Any = key(items[p1])
}
