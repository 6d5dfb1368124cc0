/*
 * Stores each edited string into the page draft's text.
 */
package dev.fenlevio.app.ui

internal class PageTextUpdater(private val page: PageDraft) : Function1<String, Unit> {

	override operator fun invoke(it: String) {
		page.text = it
	}
}
