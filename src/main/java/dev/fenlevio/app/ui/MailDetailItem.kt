package dev.fenlevio.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import dev.fenlevio.app.data.MailApi
import dev.fenlevio.app.data.MailMsg
import dev.fenlevio.app.data.MailThreadMsg
import kotlinx.coroutines.CoroutineScope

/**
 * Элемент LazyList thread-детали. class с операторным invoke.
 */
internal class MailDetailItem(
    private val items: List<MailThreadMsg>,
    private val fullMsg: MutableState<MailMsg?>,
    private val previewThread: MutableState<MailThreadMsg?>,
    private val api: MailApi,
    private val coroutineScope: CoroutineScope,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // i must be a valid index into items; an index outside the list throws.
        val m = items[i]
        // The bubble renders as HTML when the server marks the body as HTML.
        val html = m.html

        // Колбэки запоминаются по их зависимостям.
        val onPreview = remember(previewThread) { togglePreviewAction(previewThread) }
        // Keyed on m, so a slot reused for another message rebuilds the callback instead of
        // opening the old one.
        val onOpenFull = remember(m, fullMsg, coroutineScope, api) {
            openFullMessageAction(coroutineScope, api, m, fullMsg)
        }

        MailThreadBubble(m, html, onPreview, onOpenFull)
    }
}
