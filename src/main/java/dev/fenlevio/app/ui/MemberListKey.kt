/*
 * Adapts a per-member key function into a key lookup by list index.
 */
package dev.fenlevio.app.ui

import dev.fenlevio.app.data.Member

internal class MemberListKey(
    private val key: (Member) -> Any,
    private val items: List<Member>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
