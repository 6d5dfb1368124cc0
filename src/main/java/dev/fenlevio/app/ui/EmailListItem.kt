package dev.fenlevio.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class EmailListItem(
    private val items: List<Pair<String, String>>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, i: Int) {
        // Each pair is read as name first, then email.
        val (name, email) = items[i]
        ContactRowEmail(name = name, email = email)
    }
}
