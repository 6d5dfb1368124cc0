package dev.fenlevio.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

/**
 * Captures fixed arguments; each call passes them on to superAppsLambda123 unchanged.
 */
class SuperAppsLambda123(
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
    val width: Int,
    val height: Int,
    val padding: Int
) : Function2<Composer, Int, Unit> {
    override fun invoke(p1: Composer, p2: Int) {
        // width, height and padding are all Int, so reordering them still compiles.
        return superAppsLambda123(text, title, onClick, enabled, hint, onValueChange, onEdit, onDelete, onShare, description, content, width, height, padding, p1, p2)
    }
}
