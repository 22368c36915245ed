package org.zentadex.talk24.ui.roster.tabs

import org.zentadex.talk24.model.DiscoveredRoom

/** Opens the chat of the discovered room (`{ onChatClick(room.roomJid, true, null) }`). */
internal class OpenDiscoveredRoomChatAction(
    private val onChatClick: (jid: String, isGroupChat: Boolean, messageId: Long?) -> Unit,
    private val room: DiscoveredRoom,
) : () -> Unit {
    override fun invoke() {
        // Only room.roomJid is used; the discovered roomName does not reach onChatClick.
        onChatClick(room.roomJid, true, null)
    }
}
