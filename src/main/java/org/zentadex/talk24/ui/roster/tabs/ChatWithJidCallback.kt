package org.zentadex.talk24.ui.roster.tabs

/** Opens the chat of the joined room (`{ rJid -> onChatClick(rJid, true, null) }`);
 *  used as the `joinDiscoveredRoom` onJoined callback. */
internal class ChatWithJidCallback(
    private val onChatClick: (jid: String, isGroupChat: Boolean, messageId: Long?) -> Unit,
) : (String) -> Unit {
    override fun invoke(rJid: String) {
        // Uses the JID passed to onJoined, since no room JID is captured here.
        onChatClick(rJid, true, null)
    }
}
