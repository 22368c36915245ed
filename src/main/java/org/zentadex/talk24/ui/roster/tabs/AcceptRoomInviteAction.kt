/*
 * Accepts a room invitation shown as a chat row: it reads the room address from the chat's last
 * message, sends an accepting reply through the view model, then opens that room.
 */
package org.zentadex.talk24.ui.roster.tabs

import org.zentadex.talk24.model.OpenChatThread
import org.zentadex.talk24.ui.roster.RosterViewModel
import org.zentadex.talk24.ui.roster.extractRoomInviteJid
import org.zentadex.talk24.util.toUsername

internal class AcceptRoomInviteAction(
    private val chat: OpenChatThread,
    private val viewModel: RosterViewModel,
    private val onChatClick: (String, Boolean, Long?) -> Unit
) : () -> Unit {
    override fun invoke() {
        // With no room address in the last message the action stops here, so no reply is sent and
        // no chat opens.
        val roomJid = extractRoomInviteJid(chat.lastMessage) ?: return
        viewModel.respondToRoomInvitation(
            chat.lastMessageId,
            chat.participantJid,
            roomJid.toUsername(),
            true
        )
        // Navigation follows the reply request; true opens the room as a group chat, and null
        // passes no Long value.
        onChatClick(roomJid, true, null)
    }
}
