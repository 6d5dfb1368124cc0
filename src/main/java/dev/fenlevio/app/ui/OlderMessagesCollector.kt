package dev.fenlevio.app.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import dev.fenlevio.app.AppState
import dev.fenlevio.app.data.ChatSummary
import dev.fenlevio.app.data.Message
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

/**
 * Подгружает более старые сообщения, когда список прокручен к началу.
 */
internal class OlderMessagesCollector(
    private val messages: SnapshotStateList<Message>,
    private val scope: CoroutineScope,
    private val listState: LazyListState,
    private val initialLoaded: MutableState<Boolean>,
    private val loadingOlder: MutableState<Boolean>,
    private val hasOlder: MutableState<Boolean>,
    private val app: AppState,
    private val chat: ChatSummary,
) : FlowCollector<Int> {
    override suspend fun emit(i: Int) {
        // Skip until the first page is in, while a fetch is running, or once nothing older
        // remains; loadingOlder stops repeated indices from starting a second fetch.
        if (!initialLoaded.value || loadingOlder.value || !hasOlder.value) return
        // загружаем, когда видно один из первых пузырей
        if (i > 3) return
        val oldest = messages.firstOrNull() ?: return
        if (oldest.sequence <= 1) { hasOlder.value = false; return }
        loadingOlder.value = true
        // The window starts 81 sequences below the oldest loaded message, clamped at 0: an oldest
        // sequence of 200 gives from = 119.
        val from = (oldest.sequence - 81).coerceAtLeast(0)
        // A failed request ends this fetch and keeps hasOlder, so the next scroll up tries again;
        // the filter drops anything not older or already shown by id.
        val older = runCatching { app.chats.getMessages(chat.id, from, MESSAGE_PAGE) }.getOrElse { loadingOlder.value = false; return }
            .filter { it.sequence < oldest.sequence && messages.none { e -> e.id == it.id } }
        if (older.isEmpty()) {
            hasOlder.value = false
            loadingOlder.value = false
            return
        }
        // сохраняем позицию прокрутки поверх prepend
        val anchorIndex = listState.firstVisibleItemIndex
        val anchorOffset = listState.firstVisibleItemScrollOffset
        messages.addAll(0, older)
        // Shift the anchor by the prepended count so the same bubble stays under the viewport.
        listState.scrollToItem(anchorIndex + older.size, anchorOffset)
        // More remain only while the new oldest sequence is above 1.
        hasOlder.value = (older.firstOrNull()?.sequence ?: 1) > 1
        loadingOlder.value = false
    }
}
