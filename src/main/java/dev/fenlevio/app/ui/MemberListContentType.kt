/*
 * Adapts a per-member content-type function into a lookup by list index; an index outside the list
 * throws from the list access.
 */
package dev.fenlevio.app.ui

import dev.fenlevio.app.data.Member

internal class MemberListContentType(
    private val contentType: (Member) -> Any?,
    private val items: List<Member>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
