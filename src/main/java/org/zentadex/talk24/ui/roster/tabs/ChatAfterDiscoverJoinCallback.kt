package org.zentadex.talk24.ui.roster.tabs

/** Opens the chat of the joined room (`{ rJid -> onChatClick(rJid, true, null) }`). */
internal class ChatAfterDiscoverJoinCallback(
    private val onChatClick: (jid: String, isGroupChat: Boolean, messageId: Long?) -> Unit,
) : (String) -> Unit {
    override fun invoke(rJid: String) {
        // Opens the JID given to onJoined, with isGroupChat true and no message id.
        onChatClick(rJid, true, null)
    }
}
