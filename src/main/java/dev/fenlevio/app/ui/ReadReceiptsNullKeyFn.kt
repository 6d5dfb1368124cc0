/*
 * Function object that maps every item, null included, to a null key.
 */
package dev.fenlevio.app.ui

private object ReadReceiptsNullKeyFn : (Any?) -> Any? {
  override fun invoke(item: Any?): Any? = null
}
