/*
 * Gives every group a null content type, so rows share one type.
 */
package dev.fenlevio.app.ui

import dev.fenlevio.app.data.MailMsg

internal object MailListNullContentType : (List<MailMsg>) -> Any? {
	override fun invoke(group: List<MailMsg>): Any? = null
}
