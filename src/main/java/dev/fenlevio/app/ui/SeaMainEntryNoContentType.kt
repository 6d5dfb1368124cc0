/*
 * Singleton function object that returns null for any item given.
 */
package dev.fenlevio.app.ui

object SeaMainEntryNoContentType :
    Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
