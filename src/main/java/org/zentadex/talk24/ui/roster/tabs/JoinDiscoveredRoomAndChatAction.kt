package org.zentadex.talk24.ui.roster.tabs

import org.zentadex.talk24.model.DiscoveredRoom
import org.zentadex.talk24.ui.roster.RosterViewModel

/** Joins the discovered room with the default MUC nickname (none when blank), then opens its
 *  chat. */
internal class JoinDiscoveredRoomAndChatAction(
    private val viewModel: RosterViewModel,
    private val room: DiscoveredRoom,
    private val onChatClick: (jid: String, isGroupChat: Boolean, messageId: Long?) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // defaultMucNickname is read at each invoke, so later changes apply, and a blank value
        // becomes null. Opening the chat is left to onJoined.
        viewModel.joinDiscoveredRoom(
            roomJid = room.roomJid,
            nickname = viewModel.defaultMucNickname.ifBlank { null },
            onJoined = ChatWithJidCallbackFromDiscovered(onChatClick),
        )
    }
}
