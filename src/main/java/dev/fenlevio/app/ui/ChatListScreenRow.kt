/*
 * Binds every value one chat row needs into a Function2 over Composer and the changed flags, so
 * the row's content can be passed as a single object that renders by calling chatListScreenRow.
 * Display values such as preview, time, tint and badgeCount come in already prepared, so this
 * class does no formatting or state lookup.
 */
package dev.fenlevio.app.ui

import androidx.compose.runtime.Composer
import dev.fenlevio.app.data.ChatSummary

internal class ChatListScreenRow(
    private val summary: ChatSummary,
    private val name: String,
    private val onSelect: ((ChatSummary) -> Unit)?,
    private val lastActive: Long?,
    private val preview: String,
    private val time: String,
    private val isSelected: Boolean,
    private val isRequest: Boolean,
    private val isUnread: Boolean,
    private val isMuted: Boolean,
    private val isPinned: Boolean,
    private val isOnline: Boolean,
    private val isBlocked: Boolean,
    private val onOpen: () -> Unit,
    private val onLongPress: () -> Unit,
    private val onMute: () -> Unit,
    private val onPin: () -> Unit,
    private val onDelete: () -> Unit,
    private val onBlock: () -> Unit,
    private val onDismiss: () -> Unit,
    private val iconRes: Int,
    private val tint: Int,
    private val badgeCount: Int
) : Function2<Composer, Int, Any?> {
    /**
     * The captured arguments go first, and the caller's composer and changed bitmask are passed
     * through unchanged at the end.
     */
    override fun invoke(composer: Composer, changed: Int): Any = chatListScreenRow(summary, name, onSelect, lastActive, preview, time, isSelected, isRequest, isUnread, isMuted, isPinned, isOnline, isBlocked, onOpen, onLongPress, onMute, onPin, onDelete, onBlock, onDismiss, iconRes, tint, badgeCount, composer, changed)
}
