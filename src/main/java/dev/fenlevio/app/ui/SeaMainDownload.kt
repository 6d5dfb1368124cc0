/*
 * Suspend wrapper that passes its arguments straight to sfEnqueueDownload.
 */
package dev.fenlevio.app.ui

import android.content.Context

suspend fun seaMainDownload(
    context: Context,
    url: String,
    name: String
) {
    sfEnqueueDownload(context, url, name)
}
