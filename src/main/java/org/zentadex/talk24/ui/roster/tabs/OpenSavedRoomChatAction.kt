package org.zentadex.talk24.ui.roster.tabs

import org.zentadex.talk24.model.SavedRoom

/** Opens the chat of the saved room (`{ onChatClick(room.roomJid, true, null) }`). */
internal class OpenSavedRoomChatAction(
    private val onChatClick: (jid: String, isGroupChat: Boolean, messageId: Long?) -> Unit,
    private val room: SavedRoom,
) : () -> Unit {
    override fun invoke() {
        // Uses only room.roomJid; roomName plays no part in opening the chat.
        onChatClick(room.roomJid, true, null)
    }
}
