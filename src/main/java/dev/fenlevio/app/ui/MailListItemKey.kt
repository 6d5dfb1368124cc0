/*
 * Turns a per-group key function into an index lookup over grouped items.
 */
package dev.fenlevio.app.ui

import dev.fenlevio.app.data.MailMsg

internal class MailListItemKey(
	private val key: (List<MailMsg>) -> Any,
	private val items: List<List<MailMsg>>,
) : (Int) -> Any {
	override fun invoke(index: Int): Any = key(items[index])
}
