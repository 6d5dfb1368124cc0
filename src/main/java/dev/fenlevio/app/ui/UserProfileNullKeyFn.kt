/*
 * Function object that returns a null key for any item, null included.
 */
package dev.fenlevio.app.ui

private object UserProfileNullKeyFn : (Any?) -> Any? {
  override fun invoke(item: Any?): Any? = null
}
