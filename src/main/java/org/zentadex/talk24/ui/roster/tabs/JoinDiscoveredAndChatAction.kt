package org.zentadex.talk24.ui.roster.tabs

import org.zentadex.talk24.model.DiscoveredRoom
import org.zentadex.talk24.ui.roster.RosterViewModel

/** Joins the discovered room with the default MUC nickname (none when blank), then opens its
 *  chat. */
internal class JoinDiscoveredAndChatAction(
    private val viewModel: RosterViewModel,
    private val room: DiscoveredRoom,
    private val onChatClick: (jid: String, isGroupChat: Boolean, messageId: Long?) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // The nickname is read when invoked, not when built, and a blank or whitespace-only value
        // becomes null. Opening the chat is left to onJoined.
        viewModel.joinDiscoveredRoom(
            roomJid = room.roomJid,
            nickname = viewModel.defaultMucNickname.ifBlank { null },
            onJoined = ChatAfterDiscoverJoinCallback(onChatClick),
        )
    }
}
