package dev.fenlevio.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import dev.fenlevio.app.data.MailContact

/**
 * Draws one recipient row per index, and a tap hands that row's contact to onAdd.
 */
internal class MailRecipientContent(private val items: List<MailContact>, private val onAdd: (MailContact) -> Unit) {
    @Composable
    fun invoke(scope: LazyItemScope, i: Int) {
        // Throws if the list is shorter than the index requested.
        val contact = items[i]
        // Click handler is kept across recompositions while onAdd and the contact stay the same
        val onClick = remember(onAdd, contact) { { onAdd(contact) } }
        MailContactRow(contact, onClick)
    }
}
