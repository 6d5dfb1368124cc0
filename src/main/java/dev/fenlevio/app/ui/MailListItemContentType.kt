/*
 * Turns a per-group content-type function into an index lookup over the grouped items.
 */
package dev.fenlevio.app.ui

import dev.fenlevio.app.data.MailMsg

internal class MailListItemContentType(
	private val contentType: (List<MailMsg>) -> Any?,
	private val items: List<List<MailMsg>>,
) : (Int) -> Any? {
	override fun invoke(index: Int): Any? = contentType(items[index])
}
