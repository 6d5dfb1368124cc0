/*
 * Wraps the result callback of a file pick as an object that holds the chat screen's state. When
 * it is invoked, it passes that state and the picked Uri on to onFilePicked.
 */
package dev.fenlevio.app.ui

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import dev.fenlevio.app.AppState
import dev.fenlevio.app.data.ChatSummary
import kotlinx.coroutines.CoroutineScope

class FilePickedHandler(
    val scope: CoroutineScope,
    val context: Context,
    val pending: SnapshotStateList<*>,
    val app: AppState,
    val messages: SnapshotStateList<*>,
    val listState: LazyListState,
    val myId: String,
    val members: Map<*, *>,
    val chat: ChatSummary,
    val replyTo: MutableState<*>
) : Function1<Uri?, Unit> {

	override fun invoke(uri: Uri?) {
		// The Uri, which may be null, is passed as is and goes last, after the captured state in
		// constructor order.
		onFilePicked(
			scope,
			context,
			pending,
			app,
			messages,
			listState,
			myId,
			members,
			chat,
			replyTo,
			uri
		)
	}
}
