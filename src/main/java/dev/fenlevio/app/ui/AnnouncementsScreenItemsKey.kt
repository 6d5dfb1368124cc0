/*
 * Turns a per-item key function into an index-based one by applying it to items[index].
 */
package dev.fenlevio.app.ui

class AnnouncementsScreenItemsKey<T>(
	private val key: Function1<T?, Any?>,
	private val items: List<T>
) : Function1<Int, Any?> {

	override operator fun invoke(index: Int): Any? {
		return key(items[index])
	}
}
