package dev.fenlevio.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

/**
 * Captures fixed arguments; each call passes them on to restartSfDialog unchanged.
 */
class RestartSfDialog(
    val text: String,
    val title: String,
    val onClick: () -> Unit,
    val enabled: Boolean,
    val hint: String,
    val onValueChange: (String) -> Unit,
    val onEdit: () -> Unit,
    val onDelete: () -> Unit,
    val onShare: () -> Unit,
    val description: String,
    val content: @Composable (ColumnScope.() -> Unit),
    val changed: Int,
    val secondChanged: Int,
    val defaults: Int
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changedFlags: Int) {
        // changed, secondChanged and defaults are all Int, so reordering them still compiles.
        restartSfDialog(text, title, onClick, enabled, hint, onValueChange, onEdit, onDelete, onShare, description, content, changed, secondChanged, defaults, composer, changedFlags)
    }
}
