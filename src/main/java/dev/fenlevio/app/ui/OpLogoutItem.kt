/*
 * Draws a red clickable text between two 20 dp spacers, and tapping it only invokes the caller's
 * onLogout.
 */
package dev.fenlevio.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Logout entry at the end of the OpenProject list.
 */
@Composable
fun LazyItemScope.OpLogoutItem(onLogout: () -> Unit) {
    Spacer(Modifier.height(20.dp))
    // Because padding comes before clickable, the 16 dp margin stays outside the tap area;
    // swapping the order would make the margin clickable too.
    Text(
        "Выйти из OpenProject",
        Modifier
            .padding(16.dp)
            .clickable(onClick = onLogout),
        color = badgeRed,
        fontSize = 13.sp,
    )
    Spacer(Modifier.height(20.dp))
}
