/*
 * Gives every list item the same null content type, whatever it holds.
 */
package dev.fenlevio.app.ui

object AnnouncementStatsDefaultContentType : Function1<Any?, Nothing?> {

	override fun invoke(item: Any?): Nothing? {
		return null
	}
}
