package org.zentadex.talk24.ui.roster.tabs

/** Opens the chat of the joined room (`{ rJid -> onChatClick(rJid, true, null) }`). */
internal class ChatWithJidCallbackFromDiscovered(
    private val onChatClick: (jid: String, isGroupChat: Boolean, messageId: Long?) -> Unit,
) : (String) -> Unit {
    override fun invoke(rJid: String) {
        // Same body as ChatWithJidCallback; it opens whichever JID onJoined supplies.
        onChatClick(rJid, true, null)
    }
}
