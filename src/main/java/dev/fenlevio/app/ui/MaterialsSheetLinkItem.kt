/*
 * Renders one URL from a list as accent-coloured text of at most two lines. Tapping it calls
 * onOpenUrl with that URL.
 */
package dev.fenlevio.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class MaterialsSheetLinkItem(
    private val items: List<String>,
    private val onOpenUrl: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // The index must be within items, or the lookup throws.
        val url = items[i]

        // The clickable comes before the padding, so the 12dp vertical padding is part of the tap
        // target.
        Text(
            url,
            color = accent,
            fontSize = 14.sp,
            maxLines = 2,
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onOpenUrl(url) }
                .padding(vertical = 12.dp),
        )
    }
}
