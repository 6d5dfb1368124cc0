package dev.fenlevio.app.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

/**
 * Item content of the page list in PdfPages: shows one rendered page bitmap
 * at full width.
 */
internal class PdfPageItemContent<T : Bitmap>(private val items: List<T>)
{
    /** Draws the page at [index]. */
    @Composable
    operator fun LazyItemScope.invoke(index: Int)
    {
        // Reads from the list held since construction, so the index must be in its range.
        val bitmap = items[index]

        // FillWidth scales the bitmap to the row width and keeps its aspect ratio, and the 4 dp
        // vertical padding separates pages.
        Image(
            bitmap = bitmap.asImageBitmap(),
            contentDescription = null,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = 4.dp),
            contentScale = ContentScale.FillWidth,
        )
    }
}
