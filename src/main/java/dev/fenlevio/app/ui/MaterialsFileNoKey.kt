/*
 * Key function that ignores its argument and always returns null.
 */
package dev.fenlevio.app.ui

private object MaterialsFileNoKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
