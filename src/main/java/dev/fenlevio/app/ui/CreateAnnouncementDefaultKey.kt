/*
 * Key function that returns null for every item, giving no explicit key.
 */
package dev.fenlevio.app.ui

object CreateAnnouncementDefaultKey : (Any?) -> Any? {

    override fun invoke(item: Any?): Any? = null
}
