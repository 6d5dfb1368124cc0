package dev.fenlevio.app.ui

private class UserProfileContentTypeFn(
  private val contentType: (Any?) -> Any?,
  private val items: List<dev.fenlevio.app.data.ChatSummary>,
) : (Int) -> Any? {
  /**
   * index must be within items; a null content type is passed through unchanged.
   */
  override fun invoke(index: Int): Any? = contentType(items[index])
}
