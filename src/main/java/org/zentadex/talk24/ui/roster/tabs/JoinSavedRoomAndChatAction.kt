package org.zentadex.talk24.ui.roster.tabs

import org.zentadex.talk24.model.SavedRoom
import org.zentadex.talk24.ui.roster.RosterViewModel

/** Joins the saved room with the default MUC nickname (none when blank), then opens its chat. */
internal class JoinSavedRoomAndChatAction(
    private val viewModel: RosterViewModel,
    private val room: SavedRoom,
    private val onChatClick: (jid: String, isGroupChat: Boolean, messageId: Long?) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // The nickname is read at each invoke, and a blank or whitespace-only one becomes null.
        // Opening the chat is left to onJoined.
        viewModel.joinDiscoveredRoom(
            roomJid = room.roomJid,
            nickname = viewModel.defaultMucNickname.ifBlank { null },
            onJoined = ChatWithJidCallback(onChatClick),
        )
    }
}
