/*
 * Adapts openFile to a one-argument callback that opens a parsed attachment by its name and URL,
 * using the captured scope and context.
 */
package dev.fenlevio.app.ui

import android.content.Context
import dev.fenlevio.app.data.Attachment
import kotlinx.coroutines.CoroutineScope

internal class OpenAttachment(
    private val scope: CoroutineScope,
    private val context: Context
) : Function1<Attachment.Parsed, Unit> {
    override fun invoke(attachment: Attachment.Parsed) {
        openFile(scope, context, attachment.name, attachment.url)
    }
}
