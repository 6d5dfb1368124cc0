/*
 * Adds a member to the chat on the server, then mirrors it into the on-screen list.
 */
package dev.fenlevio.app.ui

import androidx.compose.runtime.snapshots.SnapshotStateList

import dev.fenlevio.app.AppState
import dev.fenlevio.app.data.ChatSummary
import dev.fenlevio.app.data.Member

suspend fun addMember(app: AppState, chat: ChatSummary, member: Member, members: SnapshotStateList<Member>) {
    val success = runCatching { app.chats.addMember(chat.id, member.id) }.isSuccess
    // The id check avoids listing a member twice.
    if (success && members.none { it.id == member.id }) { members += member }
}
