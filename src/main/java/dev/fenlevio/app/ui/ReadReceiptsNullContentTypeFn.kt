/*
 * Function object that returns a null content type for any item.
 */
package dev.fenlevio.app.ui

private object ReadReceiptsNullContentTypeFn : (Any?) -> Any? {
  override fun invoke(item: Any?): Any? = null
}
