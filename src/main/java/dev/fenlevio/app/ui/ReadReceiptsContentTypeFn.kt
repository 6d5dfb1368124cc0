package dev.fenlevio.app.ui

private class ReadReceiptsContentTypeFn(
  private val contentType: (Any?) -> Any?,
  private val items: List<dev.fenlevio.app.data.Member>,
) : (Int) -> Any? {
  /**
   * index must lie within items; a null content type is passed through unchanged.
   */
  override fun invoke(index: Int): Any? = contentType(items[index])
}
