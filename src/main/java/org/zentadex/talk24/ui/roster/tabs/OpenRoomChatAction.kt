package org.zentadex.talk24.ui.roster.tabs

/** Opens the chat of the room (`{ onChatClick(roomJid, true, null) }`). */
internal class OpenRoomChatAction(
    private val onChatClick: (jid: String, isGroupChat: Boolean, messageId: Long?) -> Unit,
    private val roomJid: String,
) : () -> Unit {
    override fun invoke() {
        // Passes isGroupChat as true and no message id, like every chat opener here.
        onChatClick(roomJid, true, null)
    }
}
