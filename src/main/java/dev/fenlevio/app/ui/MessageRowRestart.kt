package dev.fenlevio.app.ui

import androidx.compose.runtime.Composer
import dev.fenlevio.app.AppState
import dev.fenlevio.app.data.Message
import dev.fenlevio.app.voice.AudioPlayback

// Recomposition entry that re-runs the message row with the captured arguments.
class MessageRowRestart(
    val message: Message,
    val isMine: Boolean,
    val playback: AudioPlayback,
    val selectionMode: Boolean,
    val senderName: String,
    val timestamp: Long,
    val showSender: Boolean,
    val isRead: Boolean,
    val onClick: Function0<*>,
    val onLongClick: Function0<*>,
    val onReply: Function0<*>,
    val isSelected: Boolean,
    val onCopy: Function0<*>,
    val onEdit: Function0<*>,
    val onDelete: Function0<*>,
    val onForward: Function0<*>,
    val onSelect: Function0<*>,
    val onPlay: Function0<*>,
    val onPause: Function0<*>,
    val isHighlighted: Boolean,
    val onRetry: Function0<*>,
    val onOpenAttachment: Function1<*, *>,
    val onSeek: Function1<*, *>,
    val app: AppState,
    val onMention: Function1<*, *>,
    val changed: Int,
    val changed1: Int,
    val changed2: Int,
    val defaults: Int
) : Function2<Composer, Int, Unit> {

	/**
	 * Re-runs the row with the captured arguments, so one instance always recomposes with the same
	 * message and callbacks.
	 */
	override fun invoke(composer: Composer, changedFlags: Int) {
		// changed, changed1, changed2 and defaults are passed back unchanged with the new composer
		// and changedFlags. Their positions must match messageRowRestart's parameters exactly, or the
		// wrong flags reach the row.
		messageRowRestart(
			message,
			isMine,
			playback,
			selectionMode,
			senderName,
			timestamp,
			showSender,
			isRead,
			onClick,
			onLongClick,
			onReply,
			isSelected,
			onCopy,
			onEdit,
			onDelete,
			onForward,
			onSelect,
			onPlay,
			onPause,
			isHighlighted,
			onRetry,
			onOpenAttachment,
			onSeek,
			app,
			onMention,
			changed,
			changed1,
			changed2,
			defaults,
			composer,
			changedFlags
		)
	}
}
