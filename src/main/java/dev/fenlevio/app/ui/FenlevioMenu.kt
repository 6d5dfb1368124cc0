/*
 * Wraps Material 3 dropdowns in a rounded menu on a surface background, with rows whose text turns
 * accent and semi-bold when marked destructive. The menu shows only while expanded is true.
 * onDismiss just reports an outside tap or Back, so the caller must set expanded to false itself.
 */
package dev.fenlevio.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MenuDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** A rounded, brand-styled dropdown menu. [FenlevioMenuItem] supplies the matching themed rows. */
@Composable
fun FenlevioMenu(
    expanded: Boolean,
    onDismiss: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Clipping comes before the background so the background fills only the rounded 16 dp shape.
    DropdownMenu(
        expanded = expanded,
        onDismissRequest = onDismiss,
        modifier = Modifier.clip(RoundedCornerShape(16.dp)).background(surface),
        content = content,
    )
}

/**
 * Clicking a row only runs onClick and never closes the menu here, so the caller's onClick must
 * also collapse it if needed.
 */
@Composable
fun FenlevioMenuItem(label: String, destructive: Boolean = false, onClick: () -> Unit) {
    DropdownMenuItem(
        text = {
            Text(
                label,
                color = if (destructive) accent else ink,
                fontSize = 15.sp,
                fontWeight = if (destructive) FontWeight.SemiBold else FontWeight.Normal,
            )
        },
        onClick = onClick,
        colors = MenuDefaults.itemColors(),
        contentPadding = PaddingValues(horizontal = 18.dp, vertical = 4.dp),
    )
}
