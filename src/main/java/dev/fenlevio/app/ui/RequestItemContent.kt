package dev.fenlevio.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import dev.fenlevio.app.AppState
import dev.fenlevio.app.data.ChatRequest
import dev.fenlevio.app.data.ChatSummary

/** Item content for one pending chat request in the chat list. */
class RequestItemContent(
    private val items: List<ChatRequest>,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val app: AppState,
    private val context: android.content.Context,
    private val onOpenChat: (String) -> Unit,
    private val chats: MutableState<List<ChatSummary>>,
    private val requests: MutableState<List<ChatRequest>>,
    private val error: MutableState<String?>,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    /**
     * Draws the row for items[index]. The index must be within items, or the lookup throws.
     */
    override fun invoke(
        itemScope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        var dirty: Int = changed
        // When both low bits of changed are zero, the caller gave no information about itemScope.
        // The composer is then asked, and the answer is recorded as 4 (changed) or 2 (same).
        if (changed and 6 == 0) {
            dirty = dirty or if (composer.changed(itemScope)) 4 else 2
        }
        // The same check for index, using the next bit pair: 32 means changed and 16 means
        // unchanged.
        if (changed and 0x30 == 0) {
            dirty = dirty or if (composer.changed(index)) 32 else 16
        }
        // The body is skipped only when the composer is skipping and the masked bits equal 0x92,
        // meaning neither input changed.
        if (dirty and 0x93 != 0x92 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -632812321,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)"
                )
            }
            val req = items[index]
            composer.startReplaceGroup(-56610654)

            // Accept callback, recreated when any of its captures change
            composer.startReplaceGroup(-833107723)
            // The accept callback is rebuilt when scope, app, req, context or onOpenChat changes.
            // chats, requests and error are not part of this check.
            val acceptChanged = composer.changedInstance(scope) or composer.changedInstance(app) or
                composer.changed(req) or composer.changedInstance(context) or composer.changed(onOpenChat)
            // On the first composition of this slot, this returns Composer.Empty, which forces the
            // callback to be created.
            var acceptValue = composer.rememberedValue()
            if (acceptChanged || acceptValue === Composer.Empty) {
                acceptValue = openRequestScope(scope, onOpenChat, app, req, chats, requests, error, context)
                composer.updateRememberedValue(acceptValue)
            }
            @Suppress("UNCHECKED_CAST")
            val onAccept = acceptValue as () -> Unit
            composer.endReplaceGroup()

            // Decline callback
            composer.startReplaceGroup(-833096805)
            // onOpenChat is left out here because declineRequestScope is never given it.
            val declineChanged = composer.changedInstance(scope) or composer.changedInstance(app) or
                composer.changed(req) or composer.changedInstance(context)
            var declineValue = composer.rememberedValue()
            if (declineChanged || declineValue === Composer.Empty) {
                declineValue = declineRequestScope(scope, app, req, chats, requests, error, context)
                composer.updateRememberedValue(declineValue)
            }
            @Suppress("UNCHECKED_CAST")
            val onDecline = declineValue as () -> Unit
            composer.endReplaceGroup()

            // A changed mask of 0 leaves RequestRow to compare every argument itself.
            RequestRow(req, onAccept, onDecline, composer, 0)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // The previous output for this item is kept as is.
            composer.skipToGroupEnd()
        }
    }
}
