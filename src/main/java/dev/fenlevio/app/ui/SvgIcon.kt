package dev.fenlevio.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.LocalContext
import coil.ImageLoader
import coil.compose.AsyncImage
import coil.decode.SvgDecoder
import coil.request.ImageRequest

/**
 * Renders an SVG bundled as an asset (`file:///android_asset/<asset>`) as an icon, recolored to
 * [tint] when given. [tint] is applied as a [ColorFilter], so the default (tintless) usage keeps
 * the art's original colours.
 */
@Composable
fun SvgIcon(asset: String, modifier: Modifier = Modifier, contentDescription: String? = null, tint: Color? = null) {
    val context = LocalContext.current
    // Remembered so one loader is reused across recompositions. The SvgDecoder component lets Coil
    // decode the SVG assets.
    val loader = remember {
        ImageLoader.Builder(context)
            .components { add(SvgDecoder.Factory()) }
            .build()
    }
    val request = ImageRequest.Builder(context)
        .data("file:///android_asset/$asset")
        .build()
    val colorFilter = tint?.let { ColorFilter.tint(it) }
    AsyncImage(
        model = request,
        imageLoader = loader,
        contentDescription = contentDescription,
        colorFilter = colorFilter,
        modifier = modifier,
    )
}
