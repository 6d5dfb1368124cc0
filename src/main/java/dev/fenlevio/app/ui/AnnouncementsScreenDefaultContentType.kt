/*
 * Gives every announcement list item the same null content type, whatever it holds.
 */
package dev.fenlevio.app.ui

object AnnouncementsScreenDefaultContentType : Function1<Any?, Nothing?> {

	override fun invoke(item: Any?): Nothing? {
		return null
	}
}
