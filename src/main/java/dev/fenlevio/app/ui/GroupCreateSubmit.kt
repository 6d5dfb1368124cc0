/*
 * Creates a group from the trimmed title, selected member ids and avatar url, clears busy, then
 * reports the chat or an error message.
 */
package dev.fenlevio.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import dev.fenlevio.app.AppState
import dev.fenlevio.app.data.ChatSummary
import dev.fenlevio.app.data.Member

internal suspend fun submitGroupCreate(
    app: AppState,
    title: MutableState<String>,
    avatarUrl: MutableState<String>,
    selected: SnapshotStateList<Member>,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    onCreated: (ChatSummary) -> Unit,
) {
    // Any exception from createGroup becomes null, so it lands in the error branch.
    val created = runCatching {
        app.chats.createGroup(
            title.value.trim(),
            selected.map { it.id },
            avatarUrl.value,
        )
    }.getOrNull()
    busy.value = false
    if (created != null) onCreated(created) else error.value = "Не удалось создать группу"
}
