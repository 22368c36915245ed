/*
 * Declines a room invitation for a chat row by sending a rejecting reply through the view model,
 * without opening any chat.
 */
package org.zentadex.talk24.ui.roster.tabs

import org.zentadex.talk24.model.OpenChatThread
import org.zentadex.talk24.ui.roster.RosterViewModel
import org.zentadex.talk24.ui.roster.extractRoomInviteJid
import org.zentadex.talk24.util.toUsername

internal class DeclineRoomInviteAction(
    private val chat: OpenChatThread,
    private val viewModel: RosterViewModel
) : () -> Unit {
    override fun invoke() {
        // Unlike accepting, a missing address falls back to the contact address with the
        // "room-invitation:" prefix removed, so the decline is still sent.
        val roomJid = extractRoomInviteJid(chat.lastMessage)
            ?: chat.contactJid.removePrefix("room-invitation:")
        viewModel.respondToRoomInvitation(
            chat.lastMessageId,
            chat.participantJid,
            roomJid.toUsername(),
            false
        )
    }
}
