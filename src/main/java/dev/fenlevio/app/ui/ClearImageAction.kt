/*
 * Clears one page draft's image by setting its imageUrl to "".
 */
package dev.fenlevio.app.ui

internal class ClearImageAction(private val page: PageDraft) : Function0<Unit> {

	override fun invoke() {
		page.imageUrl = ""
	}
}
