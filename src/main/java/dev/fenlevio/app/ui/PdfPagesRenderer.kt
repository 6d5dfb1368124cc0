/*
 * Renders each page of in-memory PDF bytes to a white-filled bitmap at twice the page size, via a
 * cache file, because PdfRenderer reads from a file descriptor. Any exception yields null.
 */
package dev.fenlevio.app.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.File

internal suspend fun renderPdfPages(context: Context, data: ByteArray): ArrayList<Bitmap>?
{
    return runCatching()
    {
        val file = File(context.cacheDir, "mail-preview.pdf")
        file.writeBytes(data)

        val descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        val renderer = PdfRenderer(descriptor)
        val pages = ArrayList<Bitmap>(renderer.pageCount)

        for (index in 0 until renderer.pageCount)
        {
            // PdfRenderer allows one open page at a time, so use closes each page before the next;
            // a 612x792 page gives a 1224x1584 bitmap.
            renderer.openPage(index).use()
            { page ->
                val bitmap = Bitmap.createBitmap(
                    page.width * 2,
                    page.height * 2,
                    Bitmap.Config.ARGB_8888,
                )

                // New bitmaps start transparent, and pages draw onto this white background.
                bitmap.eraseColor(android.graphics.Color.WHITE)
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                pages += bitmap
            }
        }

        renderer.close()
        descriptor.close()
        file.delete()
        pages
    }
    .getOrNull()
}
