package dev.fenlevio.app.ui

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * An app entry with its id, display name and icon. [ready] marks whether it can be launched and
 * [adminOnly] whether it is restricted to admins.
 */
internal data class SuperApp(
    val id: String,
    val name: String,
    val icon: ImageVector,
    val ready: Boolean,
    val adminOnly: Boolean = false,
)
