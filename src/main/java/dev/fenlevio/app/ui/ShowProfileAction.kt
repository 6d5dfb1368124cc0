package dev.fenlevio.app.ui

import androidx.compose.runtime.MutableState

import dev.fenlevio.app.data.Member
import dev.fenlevio.app.data.Message

/** Open the profile of the message's sender, if the sender is a known member. */
internal class ShowProfileAction(
    private val members: Map<String, Member>,
    private val msg: Message,
    private val profileMember: MutableState<Member?>,
) : () -> Unit {
    override fun invoke() {
        // A sender missing from members leaves profileMember unchanged, so no profile opens.
        members[msg.senderId]?.let { profileMember.value = it }
    }
}
