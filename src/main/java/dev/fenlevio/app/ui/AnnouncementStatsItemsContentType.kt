/*
 * Turns a per-item content-type function into the index-based form a lazy list calls, by looking
 * up items[index].
 */
package dev.fenlevio.app.ui

class AnnouncementStatsItemsContentType<T>(
	private val contentType: Function1<T?, Any?>,
	private val items: List<T>
) : Function1<Int, Any?> {

	override operator fun invoke(index: Int): Any? {
		return contentType(items[index])
	}
}
