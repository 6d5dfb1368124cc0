package dev.fenlevio.app.ui

private class ReadReceiptsSecondContentTypeFn(
  private val contentType: (Any?) -> Any?,
  private val items: List<dev.fenlevio.app.data.Member>,
) : (Int) -> Any? {
  /**
   * p1 must index into items; a null content type is passed through unchanged.
   */
  override fun invoke(p1: Int): Any? = contentType(items[p1])
}
